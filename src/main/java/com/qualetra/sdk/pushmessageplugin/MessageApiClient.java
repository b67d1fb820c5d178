/*
 * Builds REST paths under a base URL plus game id and posts either push-notification settings or
 * delivery feedback as JSON through HttpPostAsyncTask. Each send starts its own background task,
 * and its result reaches the caller only through the given callback.
 */
package com.qualetra.sdk.pushmessageplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;

public class MessageApiClient {
    private String baseUrlWithGameId = "";

    public MessageApiClient(String messageBaseUrl, String gameId) {
        // The base and game id are joined with one slash; base "B" and game id "42" give "B/42",
        // while a base ending in "/" yields a double slash.
        this.baseUrlWithGameId = String.format("%s/%s", messageBaseUrl, gameId);
    }

    public void sendSettings(String userId, PushNotificationSettings settings, final HttpPostCallback<Void> callback) {
        // The response type is Void, so the callback is typed for no response object and the
        // caller relies on the status code passed to it.
        HttpPostAsyncTask<PushNotificationSettings, Void> httpPostAsyncTask = new HttpPostAsyncTask<>(settings, callback, Void.class);
        // userId is placed into the path as given, with no URL encoding.
        String resourceApi = String.format("%s/users/%s/pushNotificationSettings", baseUrlWithGameId, userId);
        // A fresh task is created per call because an AsyncTask instance can be executed only
        // once.
        httpPostAsyncTask.execute(resourceApi);
    }

    public void sendFeedback(String messageId, PushNotificationFeedback feedback, final HttpPostCallback<Void> callback) {
        HttpPostAsyncTask<PushNotificationFeedback, Void> httpPostAsyncTask = new HttpPostAsyncTask<>(feedback, callback, Void.class);
        String resourceApi = String.format("%s/pushnotification/deliveries/%s/feedback", baseUrlWithGameId, messageId);
        httpPostAsyncTask.execute(resourceApi);
    }

    /**
     * Gson serializes these fields by their names, so renaming a field changes the JSON sent;
     * pushNotificationService is always "FCM" because no constructor argument sets it.
     */
    public static class PushNotificationSettings{
        private String password;
        private boolean enabled;
        private String pushNotificationService = "FCM";
        private String deviceId;
        private String deviceToken;

        public PushNotificationSettings(String password, String deviceId, String deviceToken, boolean enabled){
            this.password = password;
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
            this.enabled = enabled;
        }

    }

    public static class PushNotificationFeedback{
        private String action;
        private String deviceId;

        public PushNotificationFeedback(String action, String deviceId) {
            this.action = action;
            this.deviceId = deviceId;
        }
    }

}
