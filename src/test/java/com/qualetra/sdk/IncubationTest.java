package com.qualetra.sdk;

import static com.qualetra.sdk.FlareSDKTest.assertContainsAll;
import static com.qualetra.sdk.FlareSDKTest.build;
import static com.qualetra.sdk.FlareSDKTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.qualetra.sdk.pushmessageplugin.MessageApiClient;
import com.qualetra.sdk.restclient.HttpPostCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class IncubationTest {

    private GatewayStandIn gateway;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test and
     * only grows within it.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        gateway = new GatewayStandIn(0);
        FlareSDKTest.setMetaData("FlareSDKIncubationMode", true);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private IFlareSDK incubationSdk() {
        return incubationSdk(gateway.url());
    }

    private static IFlareSDK incubationSdk(String gatewayUrl) {
        // The 2-second retry delay and 1-second attribute delay set here are the spans that later
        // idleFor calls step past.
        return build("{\"staging\":{\"debug\":true,\"plugins\":{\"IncubationPlugin\":{\"enabled\":true,\"events\":true,"
                + "\"gameId\":\"game-1\",\"incubationGatewayUrl\":\"" + gatewayUrl + "\","
                + "\"retryAuthenticationDelaySeconds\":2,\"userAttributeUpdateDelaySeconds\":1}}}}");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 5-second limit is real wall-clock time: the 10 ms sleeps give the HTTP threads time
        // to work, and idling the looper runs whatever they posted back.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Drains what the gateway received and returns the requests whose path contains part. */
    private List<String> requests(String part) {
        gateway.requests.drainTo(received);
        List<String> matching = new ArrayList<>();
        for (String request : received) {
            // Entries are "path body", so only the text before the first space is matched, and a
            // body that happens to contain the part does not count; "/game-1/register {...}" gives
            // "/game-1/register".
            if (request.split(" ", 2)[0].contains(part)) {
                matching.add(request);
            }
        }
        return matching;
    }

    private String login(IFlareSDK sdk) throws InterruptedException {
        // Cleared first so the wait below sees the id this call produces, not one left over from
        // an earlier login.
        sdk.getDebugInformation().platformUserId = null;
        sdk.setGameUserId("player-1");
        await(() -> sdk.getDebugInformation().platformUserId != null);
        return sdk.getDebugInformation().platformUserId;
    }

    @Test
    public void gameUserRegistersOnceThenLogsIn() throws Exception {
        String platformUserId = login(incubationSdk());
        assertEquals(1, requests("/game-1/register").size());
        assertTrue(requests("/register").get(0).contains("\"appVersion\":\"1.0\""));

        // A second SDK in the same test must reuse the stored id, so the register count stays at 1
        // and the login body carries that id.
        IFlareSDK restarted = incubationSdk();
        assertEquals(platformUserId, login(restarted));
        assertEquals(1, requests("/game-1/register").size());
        assertTrue(requests("/game-1/login").get(0).contains("\"platformUserId\":\"" + platformUserId + "\""));
        assertThrows(IllegalArgumentException.class, () -> restarted.setGameUserId(""));
    }

    @Test
    public void refusedLoginIsNotRetriedButAFailureIs() throws Exception {
        login(incubationSdk());
        int port = Integer.parseInt(gateway.url().replaceAll(".*:", ""));
        gateway.stop();
        gateway = new GatewayStandIn(port);
        IFlareSDK forgotten = incubationSdk();
        forgotten.setGameUserId("player-1");
        await(() -> logs("IncubationPlugin").stream().anyMatch(line -> line.startsWith("HTTP client error 401")));
        // Three seconds is past the 2-second retry delay, so a retry would already have shown up
        // as a second request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, requests("/login").size());

        gateway.stop();
        IFlareSDK offline = incubationSdk();
        offline.setGameUserId("player-2");
        await(() -> logs("IncubationPlugin").contains("Something wrong when trying to register"));
        gateway = new GatewayStandIn(port);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> !requests("/register").isEmpty());
        await(() -> offline.getDebugInformation().platformUserId != null);
    }

    @Test
    public void eventsArePostedOnlyAfterLogin() throws Exception {
        IFlareSDK sdk = incubationSdk();
        // Tracked before any platform user exists; the single events request checked below must
        // carry Won.
        sdk.trackEvent("Early");
        login(sdk);
        sdk.trackEvent("Won", Map.of("score", 3));
        await(() -> !requests("/game-1/events").isEmpty());
        String event = requests("/events").get(0);
        assertEquals(1, requests("/events").size());
        assertContainsAll(event, "\"type\":\"EVENT\"", "\"sessionId\":\"", "\"appVersion\":\"1.0\"", "\"eventName\":\"Won\"", "\"score\":3");
    }

    @Test
    public void userAttributesAreSentTogetherAfterTheDelay() throws Exception {
        IFlareSDK sdk = incubationSdk();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://open?userattr[tier]=gold"));
        Robolectric.buildActivity(FlareSDKTest.GameActivity.class, intent).setup();
        String platformUserId = login(sdk);
        // Checked right after login, before the 1-second attribute delay has passed.
        assertTrue(requests("/attributes").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> !requests("/attributes").isEmpty());
        String update = requests("/attributes").get(0);
        // The trailing space is the separator between path and body in the recorded entry.
        assertTrue(update, update.startsWith("/game-1/users/" + platformUserId + "/attributes "));
        assertTrue(update, update.contains("{\"attribute\":\"tier\",\"value\":\"gold\"}"));
        assertTrue(update, update.contains("{\"attribute\":\"gameUserId\",\"value\":\"player-1\"}"));
    }

    @Test
    public void attributesOfAnEarlierRunAreSentAfterARestart() throws Exception {
        // This first SDK only sees the deep link; the second SDK logs in, so the tier attribute
        // has to come from the first run's stored state.
        incubationSdk();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://open?userattr[tier]=gold"));
        Robolectric.buildActivity(FlareSDKTest.GameActivity.class, intent).setup();
        IFlareSDK restarted = incubationSdk();
        login(restarted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> !requests("/attributes").isEmpty());
        assertContainsAll(requests("/attributes").get(0), "{\"attribute\":\"tier\",\"value\":\"gold\"}");
    }

    @Test
    public void receiptsWaitForLoginThenGoAtOnce() throws Exception {
        IFlareSDK sdk = incubationSdk();
        sdk.validateReceipt("receipt-1", "gems", "signature-1", "EUR");
        // Nothing goes out before a platform user exists.
        assertTrue(requests("/receipts").isEmpty());
        String platformUserId = login(sdk);
        await(() -> requests("/game-1/receipts/validate").size() == 1);
        String receipt = requests("/receipts").get(0);
        assertContainsAll(receipt, "\"storeId\":\"gplay\"", "\"platformUserId\":\"" + platformUserId + "\"", "\"gameUserId\":\"player-1\"",
                "\"productId\":\"gems\"", "\"isoCurrencyCode\":\"EUR\"", "\"receipt\":\"receipt-1\"", "\"signature\":\"signature-1\"");
        // Once logged in, a second receipt only needs time to post, with no delay to idle past.
        sdk.validateReceipt("receipt-2", "gems", "signature-2", "EUR");
        await(() -> requests("/receipts").size() == 2);
    }

    @Test
    public void aReceiptPendingWhenTheGameStopsIsSentAfterTheNextRunsLogin() throws Exception {
        incubationSdk("http://127.0.0.1:9").validateReceipt("rcpt-old", "gems", "tx-old", "EUR");
        login(incubationSdk());
        await(() -> requests("/game-1/receipts/validate").size() == 1);
        assertContainsAll(requests("/receipts").get(0), "\"productId\":\"gems\"", "\"isoCurrencyCode\":\"EUR\"",
                "\"receipt\":\"rcpt-old\"", "\"signature\":\"tx-old\"");
    }

    /** Instrumented, so that the plugin reads the clock that idleFor moves. */
    @Test
    @Config(instrumentedPackages = "com.qualetra.sdk.incubationplugin")
    public void aNewSessionLogsInAgainOnlyAfterAMinute() throws Exception {
        IFlareSDK sdk = incubationSdk();
        ActivityController<FlareSDKTest.GameActivity> activity = Robolectric.buildActivity(FlareSDKTest.GameActivity.class).setup();
        login(sdk);
        // A pause and resume within a second of login must not log in again.
        activity.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This relies on the first login having gone to register, so any /login request here would
        // come from the resume.
        assertTrue(requests("/login").isEmpty());

        activity.pause();
        // 61 seconds is just over the minute, so the next resume counts as a new session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        activity.resume();
        await(() -> requests("/game-1/login").size() == 1);
    }

    @Test
    public void messageApiPostsSettingsAndFeedback() throws Exception {
        MessageApiClient client = new MessageApiClient(gateway.url(), "game-1");
        CompletableFuture<Integer> settings = new CompletableFuture<>();
        CompletableFuture<Integer> feedback = new CompletableFuture<>();
        client.sendSettings("user-1", new MessageApiClient.PushNotificationSettings("pw", "device-1", "token-1", true), callback(settings));
        client.sendFeedback("message-1", new MessageApiClient.PushNotificationFeedback("opened", "device-1"), callback(feedback));
        assertEquals(204, (int) settings.get(5, TimeUnit.SECONDS));
        assertEquals(204, (int) feedback.get(5, TimeUnit.SECONDS));
        // The settings object passed above holds no service name, yet the body is expected to
        // carry "FCM".
        assertTrue(requests("/game-1/users/user-1/pushNotificationSettings").get(0).contains("\"pushNotificationService\":\"FCM\""));
        assertTrue(requests("/game-1/pushnotification/deliveries/message-1/feedback").get(0).contains("\"action\":\"opened\""));
    }

    private static HttpPostCallback<Void> callback(CompletableFuture<Integer> status) {
        return new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int statusCode, Void result) {
                // The client is typed with Void, so a successful response must come with no parsed
                // result.
                assertNull(result);
                status.complete(statusCode);
            }

            @Override
            public void onFailure(Throwable throwable) {
                status.completeExceptionally(throwable);
            }
        };
    }
}
