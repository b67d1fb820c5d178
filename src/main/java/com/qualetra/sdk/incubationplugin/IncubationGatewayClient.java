/*
 * Sends the plugin's gateway requests: register, login, event upload, user attribute upload and
 * receipt validation. Each method builds a request object and wraps it, with the caller's callback
 * and an expected response type, in an HttpPostAsyncTask. The task is then executed against a path
 * under the base URL joined with the game id. Results reach the caller only through the callback.
 */
package com.qualetra.sdk.incubationplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class IncubationGatewayClient {

	/**
	 * Built once in the constructor as the base URL and game id joined by a slash; for example
	 * base B and game G give B/G, and register then posts to B/G/register.
	 */
	private String baseUrlWithGameId="";

	public IncubationGatewayClient(String baseUrl, String gameId) {
		baseUrlWithGameId = String.format("%s/%s", baseUrl, gameId);
	}

	public void register(String appVersion, HttpPostCallback<UserCredentials> callback) {
		HttpPostAsyncTask<RegisterRequest, UserCredentials> task = new HttpPostAsyncTask<>(
				new RegisterRequest(appVersion),
				callback,
				UserCredentials.class);
		task.execute(String.format("%s/register", baseUrlWithGameId));
	}

	public void login (UserCredentials.User user, String appVersion, HttpPostCallback<UserCredentials> callback) {
		HttpPostAsyncTask<LoginRequest, UserCredentials> task = new HttpPostAsyncTask<>(
				new LoginRequest(user, appVersion),
				callback,
				UserCredentials.class);
		task.execute(String.format("%s/login", baseUrlWithGameId));
	}

	/**
	 * The events are copied into a fresh EventsRequest, a list subclass, so the request object is
	 * the list of events itself rather than a wrapper with fields. The callback's result is typed
	 * Void, so its status code is the useful part.
	 */
	public void sendEvents(List<TrackingEvent> events, HttpPostCallback<Void> callback) {
		EventsRequest requestData = new EventsRequest();
		requestData.addAll(events);
		HttpPostAsyncTask<EventsRequest, Void> task = new HttpPostAsyncTask<>(
				requestData,
				callback,
				Void.class);
		task.execute(String.format("%s/events", baseUrlWithGameId));
	}


    public void sendUserAttributes(String platformUserId, List<UserAttributeUpdate> attributes, HttpPostCallback<Void> callback) {
        UserAttributesRequest requestData = new UserAttributesRequest();
        requestData.addAll(attributes);
        HttpPostAsyncTask<UserAttributesRequest, Void> task = new HttpPostAsyncTask<>(
                requestData,
                callback,
                Void.class);
        // The platform user id is inserted into the path unchanged; user U gives
        // B/G/users/U/attributes.
        task.execute(String.format("%s/users/%s/attributes", baseUrlWithGameId, platformUserId));

    }

    public static class UserAttributesRequest extends ArrayList<UserAttributeUpdate> {}

    /**
     * One attribute name and value pair; the value can be any object, and the plugin builds one
     * pair per entry of its pending update map.
     */
    public static class UserAttributeUpdate {
        private String attribute;
        private Object value;

        public UserAttributeUpdate(String key, Object value) {
            this.attribute = key;
            this.value = value;
        }
    }

    public void validateReceipt(String platformUserId, String gameUserId, String productId, String isoCurrencyCode, String receipt, String signature, HttpPostCallback<Void> callback) {

        // The event payload is always null here, so every validation request from this method
        // carries none.
        ReceiptValidationRequest requestData = new ReceiptValidationRequest(
                platformUserId,
                gameUserId,
                productId,
                isoCurrencyCode,
                receipt,
                signature,
                null);
        HttpPostAsyncTask<ReceiptValidationRequest, Void> task = new HttpPostAsyncTask<>(
                requestData,
                callback,
                Void.class);
        task.execute(String.format("%s/receipts/validate", baseUrlWithGameId));
    }

    public static class ReceiptValidationRequest {

        /**
         * Fixed on every request; no constructor parameter sets it.
         */
        private String storeId = "gplay";
        private String platformUserId;
        private String gameUserId;
        private String productId;
        private String isoCurrencyCode;
        private String receipt;
        private String signature;
        private Dictionary<String, Object> eventPayload;

        public ReceiptValidationRequest(String platformUserId,
                                        String gameUserId,
                                        String productId,
                                        String isoCurrencyCode,
                                        String receipt,
                                        String signature,
                                        Dictionary<String, Object> eventPayload){
            this.platformUserId = platformUserId;
            this.gameUserId = gameUserId;
            this.productId = productId;
            this.isoCurrencyCode = isoCurrencyCode;
            this.receipt = receipt;
            this.signature = signature;
            this.eventPayload = eventPayload;
        }
    }


	public static class EventsRequest extends ArrayList<TrackingEvent> {
	}

	public static class LoginRequest {
		private String platformUserId;
		private String password;
		private String appVersion;

		/**
		 * Copies the id and password out of the stored credentials, so user must be non-null.
		 */
		public LoginRequest(UserCredentials.User user, String appVersion) {
			this.platformUserId = user.getPlatformUserId();
			this.password = user.getPassword();
			this.appVersion = appVersion;
		}
	}

	public static class RegisterRequest {
		private String appVersion;

		public RegisterRequest(String appVersion) {
			this.appVersion = appVersion;
		}
	}
}
