/*
 * Holds what register and login answer: the platform user with its password, and the session id.
 * There are no setters, so the fields are filled only by field-based deserialization such as
 * Gson's.
 */
package com.qualetra.sdk.incubationplugin;

/**
 * The gateway's answer to register and login: the platform user and the session id.
 */
public class UserCredentials {
    private User user;
    private String sessionId;

    public User getUser() {
        return user;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // Leaves out the password; a missing user prints as null.
        return "UserCredentials{user=" + (user == null ? null : user.getPlatformUserId()) + ", sessionId=" + sessionId + "}";
    }

    public static class User {
        private String platformUserId;
        private String password;

        public String getPlatformUserId() {
            return platformUserId;
        }

        public String getPassword() {
            return password;
        }
    }
}
