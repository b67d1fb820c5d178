// Stand-in for the Facebook library's app events logger, which no registry here serves. It
// sends nothing: each call is logged under the tag "Facebook".
package com.facebook.a;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeMap;

public class f {
    private static final String LOG_TAG = "Facebook";

    private final String applicationId;

    private f(String applicationId) {
        this.applicationId = applicationId;
    }

    /** Logs the app's activation. */
    public static void a(Application application, String applicationId) {
        Log.i(LOG_TAG, "activateApp " + applicationId);
    }

    /** Makes a logger for the application id. */
    public static f a(Context context, String applicationId) {
        return new f(applicationId);
    }

    public void a(String eventName, Bundle parameters) {
        Log.i(LOG_TAG, "logEvent " + applicationId + " " + eventName + " " + text(parameters));
    }

    public void a(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(LOG_TAG, "logPurchase " + applicationId + " " + purchaseAmount + " " + currency.getCurrencyCode() + " " + text(parameters));
    }

    private static String text(Bundle parameters) {
        TreeMap<String, Object> values = new TreeMap<>();
        for (String key : parameters.keySet()) {
            values.put(key, parameters.get(key));
        }
        return values.toString();
    }
}
