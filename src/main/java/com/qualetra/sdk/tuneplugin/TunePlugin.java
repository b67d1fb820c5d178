/*
 * Connects the SDK plugin lifecycle to the com.tune classes: initialize reads the advertiser id,
 * conversion key and package name, and onActivityCreated passes them to b_2. Two flags gate the
 * rest: isInitialized is set in onActivityCreated, and userInitialized is set once setPlatformUser
 * runs after that. Events and purchases arriving before both flags are set are dropped. A user id
 * given too early and the b_2.a().c() call from onActivityResumed are held back until their
 * preconditions hold. Deeplinks received while activities start are turned into user attributes
 * when a provider has been set.
 */
package com.qualetra.sdk.tuneplugin;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.tune.b_2;
import com.tune.c.b.a_2;
import com.tune.c_2;
import com.tune.f;
import com.tune.g;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A plugin for the Tune tracking service.
 */
public class TunePlugin extends FlareSDKPlugin implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin {
    private static final String LOG_TAG = "TunePlugin";

    /**
     * Filled by initialize and read by onActivityCreated, so initialize has to run before the
     * first activity is created.
     */
    private String advertiserId;
    private String conversionKey;
    private String packageName;
    private String userAttributesPattern;

    private static final String userAttributesPatternKey = "userAttributesPattern";
    /**
     * The quoted 'Z' is matched as a literal and times are read in UTC. SimpleDateFormat is not
     * thread-safe and this instance is shared by all instances of the plugin, so trackEvent calls
     * must not overlap.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Set through setUserAttributesProvider; it stays null if nothing sets it, and the deeplink
     * handler checks for that.
     */
    private IFlareSDKUserAttributesProvider userAttributesProvider;

    private boolean debugLoggingEnabled;
    /**
     * Stays false until onActivityCreated runs, and every lifecycle and tracking method returns
     * early while it is false.
     */
    private boolean isInitialized;
    /**
     * Becomes true only through the initialized path of setPlatformUser; it also gates trackEvent
     * and trackPurchase.
     */
    private boolean userInitialized;
    /**
     * Set by onActivityResumed when no user is known yet; setPlatformUser clears it and makes the
     * held-back b_2.a().c() call.
     */
    private boolean trackAppLaunchPending;
    /**
     * Holds an identifier given before onActivityCreated; if several arrive in that time, only the
     * last one is kept.
     */
    private String pendingPlatformUserIdentifier;

    public TunePlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> platformConfigurations, boolean staging) {
        // The flag defaults to false, so this logs only if setDebugLogging(true) was called before
        // initialize.
        if(debugLoggingEnabled)
            Log.d(LOG_TAG, "initialize");

        this.advertiserId = (String)platformConfigurations.get("advertiserId");
        this.conversionKey = (String)platformConfigurations.get("conversionKey");
        this.packageName = (String)platformConfigurations.get("packageName");
        this.userAttributesPattern = (String)platformConfigurations.get(userAttributesPatternKey);
        // The built-in pattern applies when the key is absent or maps to an empty string.
        if(userAttributesPattern == null || userAttributesPattern.isEmpty())
            this.userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";

        boolean success = true;

        // Empty strings count as missing. The fields are assigned either way, and the false return
        // value is the only signal of failure.
        if(advertiserId == null || "".equals(advertiserId) ||
                conversionKey == null || "".equals(conversionKey)) {
            Log.w(LOG_TAG, "advertiserId or conversionKey missing, aborting.");
            success = false;
        }

        return success;
    }

    @Override
    public void setDebugLogging(boolean debugLogging) {
        debugLoggingEnabled = debugLogging;
    }

    @Override
    public void setPlatformUser(String platformUserIdentifier, String password) {
        // Before onActivityCreated the identifier is kept, and onActivityCreated sets it.
        if(!isInitialized) {
            pendingPlatformUserIdentifier = platformUserIdentifier;
            return;
        }

        // Reached only after onActivityCreated has set isInitialized.
        b_2.a().d(platformUserIdentifier);

        userInitialized = true;
        if(trackAppLaunchPending) {
            // launch tracking was deferred until a user identifier was set
            trackAppLaunchPending = false;
            b_2.a().c();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs on every activity creation, not only the first one.
        b_2.a(application, advertiserId, conversionKey, true);
        if(packageName != null && !"".equals(packageName))
            b_2.a().c(packageName);
        // Must be set before the pending identifier is replayed, otherwise setPlatformUser would
        // store it again and return.
        isInitialized = true;
        if(pendingPlatformUserIdentifier != null) {
            setPlatformUser(pendingPlatformUserIdentifier, null);
            pendingPlatformUserIdentifier = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(!isInitialized)
            return;

        a_2.a(activity);

        // A new deeplink listener is registered each time an activity starts.
        b_2.a().b(new c_2() {
            @Override
            public void didReceiveDeeplink(String deeplink) {
                if(debugLoggingEnabled)
                    Log.d(LOG_TAG, "didReceiveDeeplink: " + deeplink);

                if(deeplink != null && !deeplink.isEmpty()) {
                    Uri uri = Uri.parse(deeplink);

                    // userAttributesProvider is null when the built-in user-attributes plugin did
                    // not load or initialize.
                    if(uri != null && userAttributesProvider != null) {
                        userAttributesProvider.updateUserAttributes(FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(uri));
                    }
                }
            }

            @Override
            public void didFailDeeplink(String error) {
                Log.w(LOG_TAG, error);
            }
        });
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(!isInitialized)
            return;

        a_2.b(activity);
        b_2.a().a(activity);

        // Example: created, then resumed with no user, sets the pending flag. A later
        // setPlatformUser then makes the c() call once and clears the flag.
        if(!userInitialized)
            trackAppLaunchPending = true;
        else
            b_2.a().c();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(!isInitialized)
            return;

        a_2.c(activity);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> params) {
        // Events that arrive before both flags are set are discarded, not queued.
        if(!isInitialized || !userInitialized)
            return;

        // map event
        f tuneEvent = new f(eventName);
        if(params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Numeric keys are parsed from String.valueOf(value). A non-numeric value such as
                // "abc", or a null value read as "null", is logged and left out of the event.
                if ("revenue".equals(entry.getKey())) {
                    try {
                        tuneEvent.a(Double.parseDouble(String.valueOf(entry.getValue())));
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, e);
                    }
                } else if ("currencyCode".equals(entry.getKey())) {
                    // For string keys a null value becomes the text "null".
                    tuneEvent.a(String.valueOf(entry.getValue()));
                } else if ("refId".equals(entry.getKey())) {
                    tuneEvent.b(String.valueOf(entry.getValue()));
                } else if ("receiptData".equals(entry.getKey()) && params.containsKey("receiptSignature") ||
                        "receiptSignature".equals(entry.getKey()) && params.containsKey("receiptData")) {
                    tuneEvent.a(String.valueOf(params.get("receiptData")),
                            String.valueOf(params.get("receiptSignature")));
                } else if ("contentType".equals(entry.getKey())) {
                    tuneEvent.c(String.valueOf(entry.getValue()));
                } else if ("contentId".equals(entry.getKey())) {
                    tuneEvent.d(String.valueOf(entry.getValue()));
                } else if ("searchString".equals(entry.getKey())) {
                    tuneEvent.e(String.valueOf(entry.getValue()));
                } else if ("rating".equals(entry.getKey())) {
                    try {
                        tuneEvent.b(Double.parseDouble(String.valueOf(entry.getValue())));
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, e);
                    }
                } else if ("level".equals(entry.getKey())) {
                    try {
                        // Integer.parseInt rejects decimals, so a level of "3.5" is logged and
                        // left out.
                        tuneEvent.a(Integer.parseInt(String.valueOf(entry.getValue())));
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, e);
                    }
                } else if ("quantity".equals(entry.getKey())) {
                    try {
                        tuneEvent.b(Integer.parseInt(String.valueOf(entry.getValue())));
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, e);
                    }
                } else if ("date1".equals(entry.getKey())) {
                    try {
                        // Only the start of the text must match the pattern: date, T, time with
                        // milliseconds, then a literal Z.
                        tuneEvent.a(DATE_FORMAT.parse(String.valueOf(entry.getValue())));
                    } catch (ParseException e) {
                        Log.w(LOG_TAG, e);
                    }
                } else if ("date2".equals(entry.getKey())) {
                    try {
                        tuneEvent.b(DATE_FORMAT.parse(String.valueOf(entry.getValue())));
                    } catch (ParseException e) {
                        Log.w(LOG_TAG, e);
                    }
                } else if ("attribute1".equals(entry.getKey())) {
                    tuneEvent.f(String.valueOf(entry.getValue()));
                } else if ("attribute2".equals(entry.getKey())) {
                    tuneEvent.g(String.valueOf(entry.getValue()));
                } else if ("attribute3".equals(entry.getKey())) {
                    tuneEvent.h(String.valueOf(entry.getValue()));
                } else if ("attribute4".equals(entry.getKey())) {
                    tuneEvent.i(String.valueOf(entry.getValue()));
                } else if ("attribute5".equals(entry.getKey())) {
                    tuneEvent.j(String.valueOf(entry.getValue()));
                } else {
                    // unknown keys: stored as a date if they parse as one, otherwise as a string
                    try {
                        // A value such as "abc" fails to parse as a date and is stored as a string
                        // under its own key below.
                        tuneEvent.a(entry.getKey(), DATE_FORMAT.parse(String.valueOf(entry.getValue())));
                    } catch (ParseException e) {
                        tuneEvent.b(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
        }

        b_2.a().a(tuneEvent);
    }

    @Override
    public void trackPurchase(double price, String currency, String transactionId, int quantity) {
        if(!isInitialized || !userInitialized)
            return;

        List<g> items = new ArrayList<>();
        // The purchase carries a single item built from transactionId; quantity is set on the
        // event, not on the item.
        items.add(new g(transactionId));

        f purchaseEvent = new f("purchase")
                .a(price)
                .a(currency)
                .a(items)
                .b(quantity);

        b_2.a().a(purchaseEvent);
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }
}
