/*
 * Fluent builder that creates FlareIncubationSDK when the manifest flag FlareSDKIncubationMode is
 * true, and FlareSDK otherwise. It then applies any user ids set earlier. Plugins are loaded
 * inside the SDK constructor, so these user calls already reach the loaded plugins.
 */
package com.qualetra.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class FlareSDKBuilder {

    private static final String KEY_META_DATA_INCUBATION_MODE = "FlareSDKIncubationMode";

    private Application application;
    private String jsonConfig;
    private String platformUserId;
    private String gameUserId;
    private String password;

    public FlareSDKBuilder(Application application, String jsonConfig) {
        this.application = application;
        this.jsonConfig = jsonConfig;
    }

    public FlareSDKBuilder setPlatformUser(String platformUserId, String password) {
        this.platformUserId = platformUserId;
        this.password = password;
        return this;
    }

    public FlareSDKBuilder setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
        return this;
    }

    public IFlareSDK build() {
        // Stays false, meaning normal mode, when the meta-data is missing, false, or unreadable.
        boolean incubationMode = false;
        try {
            ApplicationInfo applicationInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            incubationMode = (applicationInfo != null && applicationInfo.metaData != null)
                    && applicationInfo.metaData.getBoolean(KEY_META_DATA_INCUBATION_MODE, false);
        } catch (PackageManager.NameNotFoundException e) {
            // Unable to load the app's meta-data
        }

        IFlareSDK sdk;
        if (incubationMode) {
            sdk = new FlareIncubationSDK(application, jsonConfig);
        } else {
            sdk = new FlareSDK(application, jsonConfig);
        }

        // The platform user is applied only when both the id and password were set, and before the
        // game user id.
        if (platformUserId != null && password != null) {
            sdk.setPlatformUser(platformUserId, password);
        }

        // On a plain FlareSDK this only logs a warning; only the incubation variant forwards it to
        // plugins.
        if (gameUserId != null) {
            sdk.setGameUserId(gameUserId);
        }

        return sdk;
    }
}
