/*
 * Central SDK object that loads plugins once and then fans every public call out to them. The
 * constructor reads the live or staging flag from manifest meta-data and parses the JSON config.
 * It then builds the built-in plugins. After that it scans the app's dex for other FlareSDKPlugin
 * subclasses that the config enables. Only plugins whose initialize returns true are kept in
 * availablePlugins. Tracking, user and activity-lifecycle calls then iterate that list, each
 * filtered by plugin interface and by that plugin's config section. Built-ins must load before the
 * scan, so the user-attributes plugin can be handed to scanned plugins.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.qualetra.sdk.flaresdk.R;
import com.qualetra.sdk.social.SocialSystem;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlareSDK implements Application.ActivityLifecycleCallbacks, IFlareSDK {

    private static final String LOG_TAG = "FlareSDK";

    /**
     * Each entry is built by reflection through a constructor taking Application, and entries that
     * don't extend FlareSDKPlugin are skipped.
     */
    private static final Class[] builtinPlugins = new Class[]{
            SocialSystem.class,
            UserAttributesPlugin.class,
    };

    /**
     * Boolean manifest meta-data key; when it is absent, false, or unreadable, the SDK runs
     * against staging.
     */
    private static final String KEY_META_DATA_LIVE_ENVIRONMENT = "FlareSDKLiveEnvironment";

    // Keys used in the SDK Config
    private static final String KEY_CONFIG_DEBUG = "debug";
    private static final String KEY_CONFIG_PURCHASE_TRACKING_ENABLED = "purchaseTrackingEnabled";
    private static final String KEY_EVENT_TUTORIAL_STEP = "TutorialFinished";
    private static final String KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID = "tutorial_id";
    private static final String KEY_EVENT_PLAYER_LEVEL = "PlayerLevel";
    private static final String KEY_EVENT_PLAYER_LEVEL_LEVEL = "level";

    /**
     * Static, so the platform user id and advertising id live for the whole process and are shared
     * by every SDK instance.
     */
    private static final FlareSDKDebug debugInformation = new FlareSDKDebug();

    /**
     * Holds only successfully initialized plugins, in load order: built-ins first, then scanned
     * plugins in dex enumeration order. Every fan-out method walks this order.
     */
    protected List<FlareSDKPlugin> availablePlugins = new ArrayList<>();

    /**
     * LONG_OR_DOUBLE makes whole JSON numbers parse as Long rather than Gson's default Double,
     * e.g. {"level":3} yields 3L and {"x":1.5} yields 1.5.
     */
    private Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();
    private Type stringToObjectMapType = new TypeToken<Map<String, Object>>(){}.getType();

    private FlareSDKConfig sdkConfig;
    private UserAttributesPlugin userAttributesPlugin;
    private SocialSystem socialSystem;
    private String sdkVersionName;

    /**
     * Global flag taken from the config's "debug" setting; each plugin logs if this is set or if
     * its own config section sets "debug".
     */
    protected boolean debugLoggingEnabled;

    FlareSDK(Application application, String sdkConfig) {
        // Registered before any plugin is loaded; lifecycle callbacks reach only the plugins
        // already present in availablePlugins.
        application.registerActivityLifecycleCallbacks(this);
        this.availablePlugins = new ArrayList<>();

        // Stays true, meaning staging, when the package lookup throws or the meta-data is missing
        // or false.
        boolean stagingEnvironment = true;
        final String KEY_HASH_PREFIX = "KeyHash:";

        boolean liveEnvironment;
        try {
            ApplicationInfo applicationInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            liveEnvironment = (applicationInfo != null && applicationInfo.metaData != null)
                    && applicationInfo.metaData.getBoolean(KEY_META_DATA_LIVE_ENVIRONMENT, false);
            stagingEnvironment = !liveEnvironment;
        } catch (PackageManager.NameNotFoundException e) {
            // Unable to load the app's meta-data
        }

        // Read from the SDK's string resources and returned by sdkVersion().
        sdkVersionName = application.getString(R.string.flareSdkVersionName);

        // this is the SDK's configuration unique to a game using the SDK,
        // it holds information such as whether debug logging is enabled
        this.sdkConfig = new FlareSDKConfig(application, sdkConfig, stagingEnvironment);

        debugLoggingEnabled = this.sdkConfig.isSettingEnabled(KEY_CONFIG_DEBUG);

        // The deeplink parser is set up with the config's user-attributes pattern here;
        // initializeStartupParameters later reads it through getInstance().
        FlareSDKDeeplinkParser.initInstance(this.sdkConfig.getUserAttributesPattern(), debugLoggingEnabled);

        Log.i(LOG_TAG, String.format("FlareSDK %s initializing for environment: %s", sdkVersion(), stagingEnvironment ? "staging" : "live"));
        // In debug mode, logs a Base64 SHA digest of each signing certificate with the "KeyHash:"
        // prefix. A failure here only produces a warning and does not stop initialization.
        if (debugLoggingEnabled) {
            try {
                PackageInfo info = application.getPackageManager().getPackageInfo(
                        application.getApplicationContext().getPackageName(),
                        PackageManager.GET_SIGNATURES);
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    Log.d(LOG_TAG, KEY_HASH_PREFIX + " " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "Couldn't fetch signature from PackageManager.", e);
            } catch (NoSuchAlgorithmException e) {
                Log.w(LOG_TAG, "There seems to be a problem with the runtime MessageDigest setup.", e);
            }
        }

        // If a built-in fails to construct, it is logged and skipped. If its initialize returns
        // false, it is dropped silently and never enters availablePlugins.
        for (Class builtinPluginClass : builtinPlugins) {
            FlareSDKPlugin instance = null;
            Exception exception = null;
            if (!FlareSDKPlugin.class.isAssignableFrom(builtinPluginClass)) {
                continue;
            }

            try {
                Constructor constructor = builtinPluginClass.getDeclaredConstructor(Application.class);
                instance = (FlareSDKPlugin) constructor.newInstance(application);
            } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
                exception = e;
            }

            if (exception != null) {
                Log.w(LOG_TAG, "Couldn't load plugin: " + builtinPluginClass.getSimpleName(), exception);
                continue;
            }

            // The config section is looked up by the plugin's own getPluginName(), not by its
            // class name.
            Map<String, Object> pluginConfig = this.sdkConfig.configForPlugin(instance.getPluginName());
            if (instance.initialize(pluginConfig, stagingEnvironment)) {

                instance.setPlatformUserConsumer(this);

                // This local shadows the field: the plugin gets debug logging if either the global
                // flag or its own "debug" flag is set. The log line below still tests the global
                // field.
                boolean debugLoggingEnabled = this.debugLoggingEnabled
                        || FlareSDKUtil.isOptionalConfigFlagSet(pluginConfig, KEY_CONFIG_DEBUG);

                instance.setDebugLogging(debugLoggingEnabled);
                if (this.debugLoggingEnabled) {
                    Log.d(LOG_TAG, "Plugin loaded: " + builtinPluginClass.getSimpleName());
                }
                // This must happen before the dex scan, which hands userAttributesPlugin to every
                // scanned plugin; otherwise those plugins would receive null.
                assignBuiltinPlugin(instance);
                this.availablePlugins.add(instance);
            }
        }


        // set up plugins
        try {
            // Opens the app's own code file to enumerate every class name it contains.
            DexFile dexFile = new DexFile(application.getPackageCodePath());

            Enumeration<String> entries = dexFile.entries();
            while (entries.hasMoreElements()) {
                // Filtering by the com.qualetra.sdk prefix before Class.forName avoids loading and
                // statically initializing unrelated app classes.
                String className = entries.nextElement();

                // skip unnecessary entries
                if (!className.startsWith("com.qualetra.sdk")) {
                    continue;
                }

                Class<?> cls;
                try {
                    cls = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // ignore
                    continue;
                }

                // only add plugins deriving from our base and filter out the base itself, and only those enabled in the sdk config
                if (FlareSDKPlugin.class.isAssignableFrom(cls)
                        && !FlareSDKPlugin.class.equals(cls)
                        && this.sdkConfig.isPluginEnabled(cls.getSimpleName())) {
                    // Enablement is checked by simple class name, while the config section below
                    // is keyed by getPluginName(). A reflection failure here is caught by the
                    // outer catch, which ends the whole scan, so classes later in the enumeration
                    // are not loaded.
                    final Constructor<?> cons = cls.getDeclaredConstructor(Application.class);
                    FlareSDKPlugin instance = (FlareSDKPlugin) cons.newInstance(application);
                    Map<String, Object> pluginConfig = this.sdkConfig.configForPlugin(instance.getPluginName());
                    if (instance.initialize(pluginConfig, stagingEnvironment)) {
                        instance.setPlatformUserConsumer(this);

                        // Receives null when the built-in user-attributes plugin failed to load or
                        // initialize.
                        instance.setUserAttributesProvider(userAttributesPlugin);

                        boolean debugLoggingEnabled = this.debugLoggingEnabled
                                || FlareSDKUtil.isOptionalConfigFlagSet(pluginConfig, KEY_CONFIG_DEBUG);

                        instance.setDebugLogging(debugLoggingEnabled);
                        if (this.debugLoggingEnabled) {
                            Log.d(LOG_TAG, "Plugin loaded: " + cls.getSimpleName());
                        }
                        this.availablePlugins.add(instance);
                    }
                }
            }
        } catch (IOException | NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
            Log.w(LOG_TAG, "Couldn't load plugins", e);
        }
        // postInitialization runs once, after both the built-in and the scanned plugins are in the
        // list.
        if(userAttributesPlugin != null)
            userAttributesPlugin.postInitialization();
    }

    /**
     * The check uses exact class equality, so only the two built-in types themselves fill the
     * typed fields, never their subclasses.
     */
    private void assignBuiltinPlugin(FlareSDKPlugin instance){
        if(SocialSystem.class.equals(instance.getClass()))
            socialSystem = (SocialSystem) instance;
        if (UserAttributesPlugin.class.equals(instance.getClass()))
            userAttributesPlugin = (UserAttributesPlugin) instance;
    }

    /**
     * Sets the same value on every plugin, overriding the per-plugin "debug" flags applied at
     * load. If one plugin throws, it is logged and the remaining plugins are still updated.
     */
    public void setDebugLogging(boolean enable) {
        debugLoggingEnabled = enable;
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.setDebugLogging(enable);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    /**
     * Stores the id in the shared debug info before forwarding it; the password is passed on but
     * never logged.
     */
    @Override
    public void setPlatformUser(final String platformUserId, final String password) {
        if (debugLoggingEnabled) {
            Log.d(LOG_TAG, "setPlatformUser: " + platformUserId);
        }
        debugInformation.platformUserId = platformUserId;
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.setPlatformUser(platformUserId, password);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    /**
     * In the base mode this only logs a warning; FlareIncubationSDK overrides it to reach user-id
     * provider plugins.
     */
    @Override
    public void setGameUserId(final String gameUserId) {
        handleUnimplementedMethod("setGameUserId");
    }

    /**
     * Only IFlareSDKEventPlugin instances whose config has an "events" section are considered. The
     * section shape decides the outcome. true sends the event unchanged and false skips it. A list
     * sends the event unchanged only if its name is in the list. A map looks up a definition by
     * event name, which may rewrite the name and payload. Any other shape skips the plugin.
     */
    @Override
    public void trackEvent(final String name, final Map<String, Object> payload) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (!(plugin instanceof IFlareSDKEventPlugin)) {
                continue;
            }

            Map<String, Object> pluginConfig = sdkConfig.configForPlugin(plugin.getPluginName());
            if (pluginConfig == null) {
                continue;
            }

            Object eventNamesSection = pluginConfig.get("events");
            if (eventNamesSection == null) {
                continue;
            }
            // default case: take the original event name and payload and send it
            String eventName = name;
            // A fresh copy is made for each plugin, so one plugin's changes to the map never reach
            // the next. A null payload becomes an empty map.
            Map<String, Object> eventPayload = new HashMap<>();
            if (payload != null) {
                eventPayload.putAll(payload);
            }
            try {
                // special case: event names defined in a list structure means the event does not need processing,
                //      so only call the plugin if the name is contained in the list,
                //      otherwise don't call the plugin
                if (eventNamesSection instanceof Boolean) {
                    if (!((Boolean) eventNamesSection)) {
                        continue;
                    }
                } else if (eventNamesSection instanceof List) {
                    if (!((List) eventNamesSection).contains(name)) {
                        continue;
                    }
                } else if (eventNamesSection instanceof Map) {
                    Map eventNames = (Map) eventNamesSection;
                    Object eventProcessingDefinition = eventNames.get(name);
                    // if the event is not defined in the config, don't call the plugin
                    if (eventProcessingDefinition == null) {
                        continue;
                    }

                    // Patterns are evaluated against the caller's original payload, which is null
                    // when the event came from trackEvent(name). When "payload" is given, it
                    // replaces the whole payload: keys not listed are dropped, and every value
                    // becomes a String.
                    if (eventProcessingDefinition instanceof Map) {
                        Map processingParameters = (Map) eventProcessingDefinition;
                        Object newEventNamePattern = processingParameters.get("name");
                        // if there is a new name defined, apply the processing on it, otherwise use the original event name
                        if (newEventNamePattern != null) {
                            // A non-string "name" value throws ClassCastException here, which the
                            // catch below logs, and this plugin is skipped.
                            eventName = FlareSDKUtil.processEventPattern((String)newEventNamePattern, payload);
                        }

                        Object keyValuePatterns = processingParameters.get("payload");
                        // if there is a new payload defined
                        if (keyValuePatterns != null) {
                            Map<String, Object> patternsMap = (Map)keyValuePatterns;
                            eventPayload = new HashMap<>();
                            for (Map.Entry<String, Object> entry : patternsMap.entrySet()) {
                                String processedValue = FlareSDKUtil.processEventPattern((String)entry.getValue(), payload);
                                eventPayload.put(entry.getKey(), processedValue);
                            }
                        }
                    } else {
                        // A definition that exists but is not a map, such as true or a string,
                        // skips this plugin.
                        continue;
                    }
                } else {
                    continue;
                }
                if (debugLoggingEnabled) {
                    Log.d(LOG_TAG, "trackEvent: " + eventName + " " + eventPayload.toString());
                }
                IFlareSDKEventPlugin eventPlugin = (IFlareSDKEventPlugin)plugin;
                eventPlugin.trackEvent(eventName, eventPayload);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override
    public void trackEvent(final String name, final String payload) {
        // Gson returns null for a null or empty string, so such a payload still sends the event
        // with an empty map.
        try {
            // Parses a JSON object into a map, whole numbers as Long and others as Double.
            // Malformed JSON is logged and nothing is tracked.
            trackEvent(name, (Map<String, Object>) gson.fromJson(payload, stringToObjectMapType));
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void trackEvent(final String name) {
        // The cast selects the Map overload; the null becomes an empty payload for each plugin.
        trackEvent(name, (Map<String, Object>)null);
    }

    @Override
    public void trackPlayerLevel(int level) {
        // For example, trackPlayerLevel(5) sends "PlayerLevel" with {"level": 5}, where 5 is an
        // Integer.
        Map<String,Object> payload = new HashMap<>();
        payload.put(KEY_EVENT_PLAYER_LEVEL_LEVEL, level);
        trackEvent(KEY_EVENT_PLAYER_LEVEL, payload);
    }

    @Override
    public void trackTutorialStep(String tutorialId) {
        Map<String,Object> payload = new HashMap<>();
        payload.put(KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID, tutorialId);
        trackEvent(KEY_EVENT_TUTORIAL_STEP, payload);
    }

    @Override
    public void trackTutorialCompleted() {
        // Uses the same event name, "TutorialFinished", as trackTutorialStep but with no payload,
        // so config keyed by event name cannot tell the two apart.
        trackEvent(KEY_EVENT_TUTORIAL_STEP);
    }

    @Override
    public void trackPurchase(double price, String transactionId, String currency, int quantity) {
        // Only purchase plugins whose config sets "purchaseTrackingEnabled" are called. Unlike
        // trackEvent, there is no per-plugin catch, so an exception from one plugin ends the loop
        // and reaches the caller.
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (!(plugin instanceof IFlareSDKPurchasePlugin)) {
                continue;
            }
            Map<String, Object> pluginConfig = sdkConfig.configForPlugin(plugin.getPluginName());
            if (pluginConfig == null) {
                continue;
            }
            // don't call into plugin if purchase tracking is disabled in config for that plugin
            if (FlareSDKUtil.isOptionalConfigFlagSet(pluginConfig, KEY_CONFIG_PURCHASE_TRACKING_ENABLED)) {
                IFlareSDKPurchasePlugin purchasePlugin = (IFlareSDKPurchasePlugin)plugin;
                // The plugin receives currency before transactionId, the reverse of this method's
                // parameter order.
                purchasePlugin.trackPurchase(price, currency, transactionId, quantity);
            }
        }
    }

    @Override
    public void validateReceipt(String receipt, String productId, String transactionId, String currency) {
        // Has an effect only through the FlareIncubationSDK override.
        handleUnimplementedMethod("validateReceipt");
    }

    public boolean hasNewTrackingUserAttributes(){
        // Delegates to the built-in user-attributes plugin, which is assigned only when it loaded
        // and initialized. Without it there are no new attributes.
        return userAttributesPlugin != null && userAttributesPlugin.hasNewTrackingUserAttributes();
    }

    public String getTrackingUserAttributes(){
        // Serialized as a JSON object string, empty without the user-attributes plugin.
        return gson.toJson(userAttributesPlugin != null ? userAttributesPlugin.getTrackingUserAttributes()
                : new HashMap<String, Object>(), stringToObjectMapType);
    }

    @Override
    public String sdkVersion() {
        return sdkVersionName;
    }

    @Override
    public FlareSDKDebug getDebugInformation() {
        return debugInformation;
    }

    /**
     * Applies only to activities that implement FlareSDKDeeplinkProxy. It runs on every resume, so
     * the same launch URI is re-parsed and re-applied each time the activity resumes.
     */
    private void initializeStartupParameters(Activity activity) {
        if(activity instanceof FlareSDKDeeplinkProxy) {
            Intent startupIntent = activity.getIntent();
            if(startupIntent != null) {
                Uri uri = startupIntent.getData();
                if (uri != null && userAttributesPlugin != null)
                    userAttributesPlugin.updateUserAttributes(FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(uri));
            }
        }
    }

    /**
     * Null when the built-in SocialSystem failed to construct or initialize.
     */
    public SocialSystem getSocialSystem() {
        return socialSystem;
    }
    ///////////////////////////////////
    //// Life Cycle Event Handling ////
    ///////////////////////////////////
    /// Implementation of Application.ActivityLifecycleCallbacks

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each lifecycle callback forwards to every plugin in load order, logging and continuing
        // past any plugin that throws.
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityCreated(activity, savedInstanceState);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override public void onActivityStarted(Activity activity) {
        // Plugins are notified first; the advertising id fetch is then started, and it only
        // actually runs on the first start.
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityStarted(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }

        // Fetch the Advertising Id if we haven't done so yet
        fetchAdvertisingId(activity);
    }

    @Override public void onActivityResumed(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityResumed(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }

        // Deeplink attributes are applied after all plugins have seen the resume.
        initializeStartupParameters(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityPaused(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityStopped(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivitySaveInstanceState(activity, outState);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override public void onActivityDestroyed(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityDestroyed(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    protected void handleUnimplementedMethod(final String methodName) {
        Log.w(LOG_TAG, "This method (" + methodName + ") has no effect in the current FlareSDK mode");
    }


    /**
     * The "Fetching" marker is set before the thread starts, so later starts don't launch another
     * fetch. If the lookup fails or returns null, the marker stays and no retry happens unless
     * deviceId is reset to null.
     */
    private static void fetchAdvertisingId(final Activity activity) {
        // Check if we have already fetched the advertising id
        if(debugInformation.deviceId == null)
        {
            debugInformation.deviceId = "Fetching";
            // Fetch on a background thread
            new Thread(new Runnable() {
                // Runs on a worker thread because the advertising id lookup blocks and must not
                // run on the main thread. The result is written back on the UI thread.
                public void run() {
                    // Fetch the Advertising id
                    try {
                        // Get the Advertising Id
                        final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // If we got the advertising id, save it
                                if(adInfo != null)
                                {
                                    // Store the asynchronous result
                                    debugInformation.deviceId = adInfo.getId();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
