// Stand-in for the Facebook library's SDK settings, which no registry here serves: each call is
// logged under the tag "Facebook".
package com.facebook;

import android.content.Context;
import android.util.Log;

public class m {
    private static final String LOG_TAG = "Facebook";

    /** Sets the application id. */
    public static void a(String applicationId) {
        Log.i(LOG_TAG, "setApplicationId " + applicationId);
    }

    /** Sets the application name. */
    public static void b(String applicationName) {
        Log.i(LOG_TAG, "setApplicationName " + applicationName);
    }

    public static void a(Context context) {
        Log.i(LOG_TAG, "sdkInitialize");
    }

    public static void a(boolean debugEnabled) {
        Log.i(LOG_TAG, "setIsDebugEnabled " + debugEnabled);
    }

    /** Clears the logging behaviours. */
    public static void b() {
        Log.i(LOG_TAG, "clearLoggingBehaviors");
    }

    public static void a(u behavior) {
        Log.i(LOG_TAG, "addLoggingBehavior " + behavior);
    }
}
