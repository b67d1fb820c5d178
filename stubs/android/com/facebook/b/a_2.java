// Stand-in for the Facebook library's app link data, which no registry here serves. There is no
// server to ask for a deferred link, so the fetch answers that there is none.
package com.facebook.b;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class a_2 {
    private static final String LOG_TAG = "Facebook";

    private final Uri targetUri;

    private a_2(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** Fetches the deferred app link data. */
    public static void a(Context context, String applicationId, a_3 listener) {
        Log.i(LOG_TAG, "fetchDeferredAppLinkData " + applicationId + ": none");
        listener.onDeferredAppLinkDataFetched(null);
    }

    /** The target link. */
    public Uri a() {
        return targetUri;
    }

    public interface a_3 {
        void onDeferredAppLinkDataFetched(a_2 appLinkData);
    }
}
