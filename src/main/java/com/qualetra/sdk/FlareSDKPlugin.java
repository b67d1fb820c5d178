package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

/**
 * Base of every plugin. FlareSDK creates each with the Application, initializes it with its config
 * section and then hands on users, attributes and activity lifecycle calls.
 */
public abstract class FlareSDKPlugin {

    protected final Application application;
    protected final FlareSDKStorage storage;

    private boolean applicationInForeground;

    public FlareSDKPlugin(Application application) {
        this.application = application;
        this.storage = new FlareSDKStorage(application, getPluginName());
    }

    /**
     * @return true when the plugin is ready; a plugin returning false is not loaded.
     */
    public abstract boolean initialize(Map<String, Object> config, boolean staging);

    public String getPluginName() {
        return getClass().getSimpleName();
    }

    /**
     * True while an activity of the app is resumed.
     */
    protected boolean isApplicationInForeground() {
        return applicationInForeground;
    }

    public void setPlatformUser(String platformUserId, String password) {
    }

    public void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer consumer) {
    }

    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
    }

    public void setDebugLogging(boolean enable) {
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        applicationInForeground = true;
    }

    public void onActivityPaused(Activity activity) {
        applicationInForeground = false;
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
