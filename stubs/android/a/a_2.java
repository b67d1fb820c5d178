// Stand-in for the Facebook library's app link reader, which no registry here serves.
package a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class a_2 {
    private static final String LOG_TAG = "Facebook";

    /** The target link of the intent the app was opened with, or null. */
    public static Uri a(Context context, Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        Log.i(LOG_TAG, "getTargetUrlFromInboundIntent " + link);
        return link;
    }
}
