// Stand-in for the Tune library's tracker, which no registry here serves. It sends nothing: each
// call is logged under the tag "Tune", and the link an activity was opened with goes back to the
// registered deep-link listener as the library does.
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class b_2 {
    private static final String LOG_TAG = "Tune";
    private static final b_2 INSTANCE = new b_2();

    private c_2 deeplinkListener;

    public static b_2 a() {
        return INSTANCE;
    }

    /** Initializes the tracker. */
    public static b_2 a(Context context, String advertiserId, String conversionKey, boolean collectDeviceIds) {
        Log.i(LOG_TAG, "init " + advertiserId + " " + conversionKey);
        return INSTANCE;
    }

    /** Sets the user id. */
    public void d(String userId) {
        Log.i(LOG_TAG, "setUserId " + userId);
    }

    /** Sets the package name. */
    public void c(String packageName) {
        Log.i(LOG_TAG, "setPackageName " + packageName);
    }

    /** Measures a session. */
    public void c() {
        Log.i(LOG_TAG, "measureSession");
    }

    public void b(c_2 listener) {
        deeplinkListener = listener;
        Log.i(LOG_TAG, "registerDeeplinkListener");
    }

    /** Reads the link the activity was opened with and hands it to the deep-link listener. */
    public void a(Activity activity) {
        Uri link = activity.getIntent() == null ? null : activity.getIntent().getData();
        Log.i(LOG_TAG, "setReferralSources " + link);
        if (link != null && deeplinkListener != null) {
            deeplinkListener.didReceiveDeeplink(link.toString());
        }
    }

    public void a(f event) {
        Log.i(LOG_TAG, "measureEvent " + event);
    }
}
