// Stand-in for the AppsFlyer library's tracker, which no registry here serves. It sends nothing:
// each call is logged under the tag "AppsFlyer", and the link an activity was opened with goes
// back to the registered conversion listener as the library's app-open attribution does.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class f {
    private static final String LOG_TAG = "AppsFlyer";
    private static final f INSTANCE = new f();

    private d_2 conversionListener;

    public static f a() {
        return INSTANCE;
    }

    /** Sets the customer user id. */
    public void a(String customerUserId) {
        Log.i(LOG_TAG, "setCustomerUserId " + customerUserId);
    }

    public void a(boolean debugLog) {
        Log.i(LOG_TAG, "setDebugLog " + debugLog);
    }

    /** Starts tracking with the dev key. */
    public void a(Application application, String devKey) {
        Log.i(LOG_TAG, "startTracking " + devKey);
    }

    /** Tracks the app launch from an activity. */
    public void b(Activity activity, String devKey) {
        Log.i(LOG_TAG, "trackAppLaunch " + activity.getClass().getSimpleName() + " " + devKey);
    }

    public void a(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(LOG_TAG, "trackEvent " + eventName + " " + eventValues);
    }

    public void a(Application application, d_2 listener) {
        conversionListener = listener;
        Log.i(LOG_TAG, "registerConversionListener " + listener.getClass().getSimpleName());
    }

    /** Reads the activity's deep link and hands it to the conversion listener. */
    public void a(Activity activity) {
        Uri link = activity.getIntent() == null ? null : activity.getIntent().getData();
        Log.i(LOG_TAG, "sendDeepLinkData " + link);
        if (link != null && conversionListener != null) {
            Map<String, String> attribution = new HashMap<>();
            attribution.put("link", link.toString());
            conversionListener.onAppOpenAttribution(attribution);
        }
    }

    /** Ends the tracking session of a destroyed activity. */
    public void b() {
        Log.i(LOG_TAG, "onDestroy");
    }
}
