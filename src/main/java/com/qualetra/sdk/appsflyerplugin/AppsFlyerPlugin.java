/*
 * Bridges host app lifecycle, user login, events and purchases to the f.a() singleton, and turns
 * conversion results into user attributes. initialize reads devKey. The first setPlatformUser call
 * with a non-empty id sets userInitialized. Until then trackEvent and trackPurchase drop their
 * calls, and onActivityCreated parks the launch in trackAppLaunchPending and
 * trackAppLaunchActivity for setPlatformUser to replay. Both conversion callbacks feed
 * processAppsFlyerConversionData, which parses every value as a deeplink, then either caches the
 * attributes or merges the cache in, and hands the result to the provider from
 * setUserAttributesProvider.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.d_2;
import com.appsflyer.f;
import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The AppsFlyer plugin keeps track of events.
 *
 * Events and purchases are dropped, not queued, until setPlatformUser gets a non-empty id. The
 * app launch call waits for that id instead of being dropped.
 */
public class AppsFlyerPlugin extends FlareSDKPlugin implements d_2, IFlareSDKEventPlugin, IFlareSDKPurchasePlugin {

    private final static String LOG_TAG = "AppsFlyerPlugin";
    /**
     * The storage key shared by the caching and loading branches of
     * processAppsFlyerConversionData, so attributes stored by one branch are found by the other.
     */
    private final static String KEY_CACHED_USER_ATTRIBUTES = "cachedUserAttributes";
    private final static String userAttributesPatternKey = "userAttributesPattern";

    /**
     * Set once, by the first setPlatformUser call with a non-empty id, and never cleared; it gates
     * events, purchases and the launch replay.
     */
    private boolean userInitialized;
    private boolean debugLoggingEnabled;

    private String devKey;
    private String userAttributesPattern;

    /**
     * These two hold a launch seen before login: the flag says one is owed, and the activity is
     * the latest one created, overwritten if several are created first.
     */
    private boolean trackAppLaunchPending;
    private Activity trackAppLaunchActivity;

    private IFlareSDKUserAttributesProvider userAttributesProvider;

    public AppsFlyerPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean staging) {
        boolean success = true;
        // The cast throws ClassCastException if devKey is present but not a String.
        devKey = (String) config.get("devKey");

        // The pattern is set even when devKey is missing, since the check below only decides the
        // return value.
        userAttributesPattern = (String) config.get(userAttributesPatternKey);
        if (userAttributesPattern == null || userAttributesPattern.isEmpty()) {
            userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";
        }

        // A false result leaves devKey null or empty; nothing here stops later calls from passing
        // it on.
        if (devKey == null || "".equals(devKey)) {
            Log.w(LOG_TAG, "devKey missing, aborting.");
            success =  false;
        }

        return success;
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        // Only the first accepted id counts; later calls, even with another id, are ignored.
        if (!userInitialized) {
            // AppsFlyer just needs a userId. In our case the platformUserId is everything we need
            if (platformUserId != null && !platformUserId.isEmpty()) {

                f.a().a(platformUserId);
                userInitialized = true;

                // Replays the launch deferred by onActivityCreated with the stored activity, then
                // drops the reference so the activity is no longer held.
                if (trackAppLaunchPending) {
                    trackAppLaunchPending = false;
                    f.a().a(application, devKey);
                    f.a().b(this.trackAppLaunchActivity, devKey);
                    this.trackAppLaunchActivity = null;

                }
                // Sent once per plugin instance, right after any launch replay, with no values.
                f.a().a(application, "af_login", null);

            } else {
                // userInitialized stays false, so a later call with a valid id can still succeed.
                Log.w(LOG_TAG, "ERROR setPlatformUserId: platformUserId is empty or null, aborting.");
            }
        }
    }

    @Override
    public void setDebugLogging(boolean enable) {
        this.debugLoggingEnabled = enable;
        f.a().a(enable);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Runs on every activity creation, passing the application and this plugin before the
        // activity itself.
        f.a().a(application, this);

        f.a().a(activity);
        // We have to wait until the user is logged in before track the app launch.
        if (!userInitialized) {
            // With several activities created before login, only the last is kept and a single
            // launch is replayed.
            this.trackAppLaunchPending = true;
            this.trackAppLaunchActivity = activity;
        } else {
            f.a().a(application, devKey);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Called for each destroyed activity, not only the last one.
        f.a().b();
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventValues) {
        // Calls made before login are dropped, not queued.
        if (userInitialized) {
            f.a().a(application, eventName, eventValues);
        }
    }

    @Override
    public void trackPurchase(double revenue, String currencyCode, String contentId, int quantity) {
        if (userInitialized) {
            // Revenue and quantity are boxed as Double and Integer; a null contentId or
            // currencyCode is put as a null value.
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("af_revenue", revenue);
            eventValues.put("af_content_id", contentId);
            eventValues.put("af_currency", currencyCode);
            eventValues.put("af_quantity", quantity);
            f.a().a(application, "af_purchase", eventValues);
        }
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // Install results pass false, so the cached open-attribution attributes are merged in
        // rather than stored.
        processAppsFlyerConversionData(conversionData, false);
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.w(LOG_TAG, errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {
        // Open attributions pass true, so their attributes replace the cached map.
        processAppsFlyerConversionData(conversionData, true);
    }

    public void onAttributionFailure(String errorMessage) {
        Log.w(LOG_TAG, errorMessage);
    }

    /**
     * Process conversion data from AppsFlyer and send to UserAttributesProvider. Extracts user
     * attributes from a deeplink, if present.
     * @param conversionData - Conversion data from AppsFlyer
     * @param cache - Optional cache. If this value is true, user attributes extracted from the
     *              conversion data will be stored in cache. If value is false, the cached user
     *              attributes will be loaded into the result.
     */
    private void processAppsFlyerConversionData(Map<String,String> conversionData, boolean cache) {
        // A null map does nothing, not even a provider update.
        if (conversionData != null) {
            Map<String, Object> conversionUserAttributes = new HashMap<>();

            // Iterate through key-value pairs where value might contain a deeplink
            for (Map.Entry<String, String> entry : conversionData.entrySet()) {
                String value = entry.getValue();
                // Every non-empty value is parsed, plain ones too; the parser decides whether a
                // value yields attributes. When two values give the same attribute name, the one
                // met later in the map's iteration order wins.
                if (value != null && !value.isEmpty()) {
                    Uri uri = Uri.parse(value);
                    if (uri != null) {
                        conversionUserAttributes.putAll(FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(uri));
                    }
                }
           }

            if (cache) {
                if (debugLoggingEnabled) {
                    Log.d(LOG_TAG, "Caching user attributes.");
                }
                // Stores only this call's attributes, replacing any earlier cache, even when the
                // map is empty.
                storage.setCacheObjectForKey(KEY_CACHED_USER_ATTRIBUTES, conversionUserAttributes);
            } else {
                if (debugLoggingEnabled) {
                    Log.d(LOG_TAG, "Loading cached user attributes.");
                }
                // Cached entries overwrite fresh ones with the same name: fresh {level=3} with
                // cached {level=5} gives level=5.
                Map<String, Object> cachedUserAttributes = (Map<String, Object>) storage.getCacheObjectForKey(KEY_CACHED_USER_ATTRIBUTES, Map.class);
                if (cachedUserAttributes != null) {
                    conversionUserAttributes.putAll(cachedUserAttributes);
                }
            }

            // Without a provider the attributes are still computed and cached but go nowhere.
            if (userAttributesProvider != null)
                userAttributesProvider.updateUserAttributes(conversionUserAttributes);

            if (debugLoggingEnabled) {
                Log.d(LOG_TAG, "processAppsFlyerConversionData, conversionData: " + conversionData.toString());
                Log.d(LOG_TAG, "processAppsFlyerConversionData, conversionUserAttributes: " + conversionUserAttributes.toString());
            }
        }
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
        this.userAttributesProvider = provider;
    }

}
