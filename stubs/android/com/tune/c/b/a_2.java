// Stand-in for the Tune library's activity hooks, which no registry here serves: each call is
// logged under the tag "Tune".
package com.tune.c.b;

import android.app.Activity;
import android.util.Log;

public class a_2 {
    private static final String LOG_TAG = "Tune";

    public static void a(Activity activity) {
        Log.i(LOG_TAG, "onStart " + activity.getClass().getSimpleName());
    }

    public static void b(Activity activity) {
        Log.i(LOG_TAG, "onResume " + activity.getClass().getSimpleName());
    }

    public static void c(Activity activity) {
        Log.i(LOG_TAG, "onStop " + activity.getClass().getSimpleName());
    }
}
