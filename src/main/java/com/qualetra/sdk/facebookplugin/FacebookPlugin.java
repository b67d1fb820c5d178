/*
 * Bridges host app lifecycle, events and purchases to the f logger and the m and a_2 helpers, and
 * turns app links into user attributes. initialize checks the app id and display name and
 * configures m; setDebugLogging toggles m's logging categories. Each onActivityCreated replaces
 * eventsLogger, which trackEvent and trackPurchase need; before it exists they log a warning and
 * return. onActivityCreated and onActivityResumed both pass the activity's intent to
 * getFBTargetURL, and onDeferredAppLinkDataFetched feeds the same provider from a_2 link data.
 */
package com.qualetra.sdk.facebookplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.a.f;
import com.facebook.b.a_2;
import com.facebook.m;
import com.facebook.u;
import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

/**
 * The Facebook plugin keeps track of events.
 *
 * Events and purchases need eventsLogger, which exists only after the first onActivityCreated.
 * Before that they are logged and dropped.
 */
public class FacebookPlugin extends FlareSDKPlugin implements a_2.a_3, IFlareSDKEventPlugin, IFlareSDKPurchasePlugin {

    private final static String LOG_TAG = "FacebookPlugin";
    private final static String userAttributesPatternKey = "userAttributesPattern";

    private String facebookAppId;
    private String userAttributesPattern;
    /**
     * Read from the optional suppressLifecycleEvents config flag; when set, onActivityCreated
     * skips its f.a(application, facebookAppId) call but still creates the logger.
     */
    private boolean suppressLifecycleEvents;
    private boolean debugLoggingEnabled;

    /**
     * Null until the first onActivityCreated; each later creation replaces it.
     */
    private f eventsLogger;
    private IFlareSDKUserAttributesProvider userAttributesProvider;

    public FacebookPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean staging) {
        // Both values are cast to String, so a non-String entry throws ClassCastException.
        facebookAppId = (String) config.get("facebookAppId");
        String facebookDisplayName = (String) config.get("displayName");

        // Returns before setting the pattern or flag and before any m call, so a failed initialize
        // leaves m untouched.
        if (facebookAppId == null || "".equals(facebookAppId) ||
                facebookDisplayName == null || "".equals(facebookDisplayName)) {
            Log.w(LOG_TAG, "facebookAppId or displayName missing, aborting.");
            return false;
        }

        userAttributesPattern = (String) config.get(userAttributesPatternKey);
        if (userAttributesPattern == null || userAttributesPattern.isEmpty()) {
            userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";
        }

        this.suppressLifecycleEvents = FlareSDKUtil.isOptionalConfigFlagSet(config, "suppressLifecycleEvents");

        // Set in this order: app id, display name, then the application context.
        m.a(facebookAppId);
        m.b(facebookDisplayName);
        m.a(application.getApplicationContext());

        return true;
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        // Facebook needs no platform user, only the app id and display name from the config
    }

    @Override
    public void setDebugLogging(boolean enable) {
        // m.b() runs in both branches; when enabling, it comes before the eight u categories are
        // added.
        this.debugLoggingEnabled = enable;
        m.a(enable);
        if (enable) {
            m.b();
            m.a(u.APP_EVENTS);
            m.a(u.CACHE);
            m.a(u.DEVELOPER_ERRORS);
            m.a(u.GRAPH_API_DEBUG_INFO);
            m.a(u.GRAPH_API_DEBUG_WARNING);
            m.a(u.INCLUDE_ACCESS_TOKENS);
            m.a(u.INCLUDE_RAW_RESPONSES);
            m.a(u.REQUESTS);
        } else {
            m.b();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Skipped when suppressLifecycleEvents is set; the logger below is created either way.
        if (!this.suppressLifecycleEvents) {
            f.a(application, facebookAppId);
        }
        this.eventsLogger  = f.a((Context) application, facebookAppId);
        // The launching intent is checked on creation and again on every resume, so the same link
        // may update the provider more than once.
        getFBTargetURL(activity, activity.getIntent());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Called on every resume, with this plugin as the a_2.a_3 argument.
        a_2.a(activity, this.facebookAppId, this);
        getFBTargetURL(activity, activity.getIntent());
    }

    private void getFBTargetURL(Context context, Intent intent) {
        Uri targetUrl = a.a_2.a(context, intent);
        // A null result means no link, and the provider is not called. Nor is a null provider,
        // left so when the built-in user-attributes plugin did not load or initialize.
        if (targetUrl != null && userAttributesProvider != null) {
            Map<String, Object> deeplinkUserAttributes =
                    FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(targetUrl);
            userAttributesProvider.updateUserAttributes(deeplinkUserAttributes);
        }
    }

    @Override
    public void onDeferredAppLinkDataFetched(a_2 appLinkData) {
        // Null data or a null target URL is ignored, as is a missing provider.
        if (appLinkData != null) {
            Uri targetUrl = appLinkData.a();
            if (targetUrl != null && userAttributesProvider != null) {
                Map<String, Object> deeplinkUserAttributes =
                        FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(targetUrl);
                userAttributesProvider.updateUserAttributes(deeplinkUserAttributes);
            }
        }
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventValues) {
        // Before the first onActivityCreated, calls are dropped with a warning, not queued.
        if (eventsLogger == null) {
            Log.w(LOG_TAG, "eventsLogger not initialized, skipping event");
            return;
        }

        // Map SDK event names to Facebook event names
        if ("FBSDKAppEventNameAchievedLevel".equals(eventName)) {
            eventName = "fb_mobile_level_achieved";
        } else if ("FBSDKAppEventNameRated".equals(eventName)) {
            eventName = "fb_mobile_rate";
        } else if ("FBSDKAppEventNameSearched".equals(eventName)) {
            eventName = "fb_mobile_search";
        } else if ("FBSDKAppEventNameAddedToCart".equals(eventName)) {
            eventName = "fb_mobile_add_to_cart";
        } else if ("FBSDKAppEventNameSpentCredits".equals(eventName)) {
            eventName = "fb_mobile_spent_credits";
        } else if ("FBSDKAppEventNameViewedContent".equals(eventName)) {
            eventName = "fb_mobile_content_view";
        } else if ("FBSDKAppEventNameAddedToWishlist".equals(eventName)) {
            eventName = "fb_mobile_add_to_wishlist";
        } else if ("FBSDKAppEventNameAddedPaymentInfo".equals(eventName)) {
            eventName = "fb_mobile_add_payment_info";
        } else if ("FBSDKAppEventNameCompletedTutorial".equals(eventName)) {
            eventName = "fb_mobile_tutorial_completion";
        } else if ("FBSDKAppEventNameInitiatedCheckout".equals(eventName)) {
            eventName = "fb_mobile_initiated_checkout";
        } else if ("FBSDKAppEventNameUnlockedAchievement".equals(eventName)) {
            eventName = "fb_mobile_achievement_unlocked";
        } else if ("FBSDKAppEventNameCompletedRegistration".equals(eventName)) {
            eventName = "fb_mobile_complete_registration";
        }

        // Every value becomes a string through String.valueOf: an Integer 5 becomes "5" and a null
        // value becomes "null". A null map gives an empty bundle.
        Bundle bundle = new Bundle();
        if (eventValues != null) {
            for (Map.Entry<String,Object> entry : eventValues.entrySet()) {
                bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        this.eventsLogger.a(eventName, bundle);
    }

    @Override
    public void trackPurchase(double revenue, String currencyCode, String contentId, int quantity) {
        if (eventsLogger == null) {
            Log.w(LOG_TAG, "eventsLogger not initialized, skipping purchase");
            return;
        }

        Bundle bundle = new Bundle();
        // quantity stays an int, while contentId is stored as given, null included.
        bundle.putInt("fb_num_items", quantity);
        bundle.putString("fb_content_id", contentId);

        // BigDecimal.valueOf goes through Double.toString, so a revenue of 0.99 becomes exactly
        // 0.99; Currency.getInstance throws for a null or unrecognised ISO 4217 code, before
        // anything is logged.
        this.eventsLogger.a(BigDecimal.valueOf(revenue), Currency.getInstance(currencyCode), bundle);
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
        // Replaced on each call; the last provider set receives all later attribute updates.
        this.userAttributesProvider = provider;
    }

}
