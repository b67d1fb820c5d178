// Stand-in for the game's servers (the incubation gateway and the message API), which are not
// rebuilt here. It keeps registered users in memory, logs users in, and prints and records every
// other body it is sent. On its own: java stubs/host/stubs/GatewayStandIn.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStandIn {

    private static final Pattern RECORDED = Pattern.compile(
            "/[^/]+/(events|users/[^/]+/attributes|receipts/validate|users/[^/]+/pushNotificationSettings|pushnotification/deliveries/[^/]+/feedback)");

    /** Every request, as "path body", in the order they arrived. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GatewayStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("gateway: " + exchange.getRequestMethod() + " " + path + " " + body);
        requests.add(path + " " + body);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, null);
        } else if (path.matches("/[^/]+/register")) {
            String platformUserId = UUID.randomUUID().toString();
            String password = UUID.randomUUID().toString();
            passwords.put(platformUserId, password);
            answer(exchange, 200, credentials(platformUserId, password));
        } else if (path.matches("/[^/]+/login")) {
            String platformUserId = field(body, "platformUserId");
            String password = field(body, "password");
            if (platformUserId != null && password != null && password.equals(passwords.get(platformUserId))) {
                answer(exchange, 200, credentials(platformUserId, password));
            } else {
                answer(exchange, 401, null);
            }
        } else if (RECORDED.matcher(path).matches()) {
            answer(exchange, 204, null);
        } else {
            answer(exchange, 404, null);
        }
    }

    private static String credentials(String platformUserId, String password) {
        return "{\"user\":{\"platformUserId\":\"" + platformUserId + "\",\"password\":\"" + password
                + "\"},\"sessionId\":\"" + UUID.randomUUID() + "\"}";
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        GatewayStandIn gateway = new GatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("gateway stand-in listening on " + gateway.url());
    }
}
