/*
 * Application subclass that creates the process-wide IFlareSDK in onCreate; an app with its own
 * Application class can call initializeFlareSdk directly instead. The JSON config is read from
 * assets, trying FlareSDK/flaresdk.json first and then flaresdk.json. If neither can be read, sdk
 * stays null.
 */
package com.qualetra.sdk;

import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.json.JSONAssetReader;

import java.io.IOException;

public class FlareSDKApplication extends Application {

    private static final String LOG_TAG = "FlareSDKApplication";

    /**
     * Null until initialization succeeds. After a failed load it stays null, so a later
     * initializeFlareSdk call tries again.
     */
    public static IFlareSDK sdk = null;

    public static void initializeFlareSdk(Application application) {
        if (sdk == null) {
            String sdkConfig;
            try {
                JSONAssetReader reader;
                try {
                    reader = new JSONAssetReader(application.getAssets(), "FlareSDK/flaresdk.json");
                } catch (IOException e) {
                    // fall back to the configuration at the asset root
                    reader = new JSONAssetReader(application.getAssets(), "flaresdk.json");
                }
                sdkConfig = reader.getJsonString();
            } catch(IOException e) {
                Log.e(LOG_TAG, "No configuration file found, aborting.");
                return;
            }
            // Reached only when a file was opened but produced no JSON string; the SDK is not
            // created.
            if (sdkConfig == null) {
                Log.e(LOG_TAG, "Couldn't load configuration, aborting.");
                return;
            }

            sdk = new FlareSDKBuilder(application, sdkConfig).build();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializeFlareSdk(this);
    }

}
