/*
 * Tests the SDK under Robolectric with FlareSDKApplication as the app, so tests can use
 * FlareSDKApplication.sdk as built at startup from the assets config. The @After hook nulls it, so
 * a later test doesn't see an earlier test's SDK. It also holds the helpers the attribution tests
 * share, which read log lines by tag and prefix, build an SDK from a JSON string and set manifest
 * flags. Results are checked through plugin log lines, debug information and Robolectric's
 * shadows.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = FlareSDKApplication.class)
public class FlareSDKTest {

    /**
     * Implements FlareSDKDeeplinkProxy, so FlareSDK reads its launch link.
     */
    public static class GameActivity extends Activity implements FlareSDKDeeplinkProxy {
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Keeps messages by their start; the prefix trackEvent keeps "trackEvent af_login null".
     */
    static List<String> logs(String tag, String prefix) {
        return logs(tag).stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    static void assertContainsAll(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text, text.contains(part));
        }
    }

    /**
     * Each call builds a new SDK from the given JSON and doesn't read the assets config.
     */
    static IFlareSDK build(String config) {
        return new FlareSDKBuilder(RuntimeEnvironment.getApplication(), config).build();
    }

    /** Sets a boolean meta-data flag of the app's manifest, as a game's manifest would. */
    static void setMetaData(String key, boolean value) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putBoolean(key, value);
        // Replaces the whole meta-data bundle, so a second call drops a flag set earlier.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @After
    public void resetSdk() {
        FlareSDKApplication.sdk = null;
    }

    @Test
    public void startBuildsTheSdkFromTheAssetsConfig() {
        assertNotNull(FlareSDKApplication.sdk);
        assertEquals("1.0.0", FlareSDKApplication.sdk.sdkVersion());
        // The assets config must load AppsFlyer and Tune in staging, and a KeyHash line is
        // expected at startup.
        assertTrue(logs("FlareSDK").contains("Plugin loaded: AppsFlyerPlugin"));
        assertTrue(logs("FlareSDK").contains("Plugin loaded: TunePlugin"));
        assertTrue(logs("FlareSDK").stream().anyMatch(line -> line.startsWith("KeyHash: ")));
    }

    /** An app whose assets are only those of the given apks, as another game's would be. */
    private static Application appWithAssets(String... apks) {
        // A fresh AssetManager that sees only the listed apks.
        AssetManager assets = new AssetManager();
        for (String apk : apks) {
            assets.addAssetPath(apk);
        }
        return new Application() {
            {
                // Every call other than getAssets goes to the test's application, such as the
                // package manager and preferences.
                attachBaseContext(RuntimeEnvironment.getApplication());
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void startFallsBackToTheAssetRootThenGivesUp() {
        FlareSDKApplication.sdk = null;
        ShadowLog.clear();
        // This apk has its config only at the asset root; the SDK must still start, with AppsFlyer
        // loaded and Tune not.
        FlareSDKApplication.initializeFlareSdk(appWithAssets("target/assets-root.apk"));
        assertNotNull(FlareSDKApplication.sdk);
        assertTrue(logs("FlareSDK").contains("Plugin loaded: AppsFlyerPlugin"));
        assertFalse(logs("FlareSDK").contains("Plugin loaded: TunePlugin"));

        FlareSDKApplication.sdk = null;
        // With no assets at all, no SDK is built and the application logs that it gave up.
        FlareSDKApplication.initializeFlareSdk(appWithAssets());
        assertNull(FlareSDKApplication.sdk);
        assertTrue(logs("FlareSDKApplication").contains("No configuration file found, aborting."));
    }

    @Test
    public void liveEnvironmentReadsTheLiveSection() {
        // The FlareSDKLiveEnvironment flag selects the live section, which loads no plugins.
        setMetaData("FlareSDKLiveEnvironment", true);
        // Clears the startup SDK's logs so only this start is checked.
        ShadowLog.clear();
        FlareSDKApplication.sdk = null;
        FlareSDKApplication.initializeFlareSdk(RuntimeEnvironment.getApplication());
        assertTrue(logs("FlareSDK").contains("FlareSDK 1.0.0 initializing for environment: live"));
        assertTrue(logs("FlareSDK").stream().noneMatch(line -> line.startsWith("Plugin loaded")));
    }

    @Test
    public void setPlatformUserReachesPluginsAndDebugInformation() {
        IFlareSDK sdk = build("{\"staging\":{\"plugins\":{\"AppsFlyerPlugin\":{\"enabled\":true,\"devKey\":\"k\"}}}}");
        sdk.setPlatformUser("pu-1", "pw");
        // The platform user reaches AppsFlyer as its customer user id and shows in the debug
        // information.
        assertTrue(logs("AppsFlyer").contains("setCustomerUserId pu-1"));
        assertEquals("pu-1", sdk.getDebugInformation().platformUserId);
    }

    @Test
    public void trackEventFollowsEachPluginsEventsSection() {
        // Three forms of the events section. AppsFlyer's true sends every event, Facebook's list
        // sends only Listed, and Tune's map sends only Renamed, renamed through its name and
        // payload patterns; Skipped:true in Tune's map is expected to send nothing.
        IFlareSDK sdk = build("{\"staging\":{\"plugins\":{"
                + "\"AppsFlyerPlugin\":{\"enabled\":true,\"devKey\":\"k\",\"events\":true},"
                + "\"FacebookPlugin\":{\"enabled\":true,\"facebookAppId\":\"fb\",\"displayName\":\"G\",\"events\":[\"Listed\"]},"
                + "\"TunePlugin\":{\"enabled\":true,\"advertiserId\":\"a\",\"conversionKey\":\"c\",\"events\":{"
                + "\"Renamed\":{\"name\":\"level_{level}\",\"payload\":{\"lvl\":\"{level}\",\"missing\":\"{nope}\"}},\"Skipped\":true}}}}}");
        Robolectric.buildActivity(GameActivity.class).create();
        sdk.setPlatformUser("pu-1", "pw");

        sdk.trackEvent("Renamed", Map.of("level", 5));
        sdk.trackEvent("Listed", "{\"a\":1}");
        sdk.trackEvent("Skipped");

        // AppsFlyer logs its own af_login at login, then each event; the string payload arrives
        // parsed as {a=1}, and an event without a payload logs {}.
        assertEquals(List.of("trackEvent af_login null", "trackEvent Renamed {level=5}", "trackEvent Listed {a=1}", "trackEvent Skipped {}"),
                logs("AppsFlyer", "trackEvent"));
        assertEquals(List.of("logEvent fb Listed {a=1}"),
                logs("Facebook", "logEvent"));
        // {level} is filled from the event's values in both name and payload, while {nope}, which
        // they lack, stays as written.
        assertEquals(List.of("measureEvent level_5 {lvl=5, missing={nope}}"),
                logs("Tune", "measureEvent"));
    }

    @Test
    public void levelAndTutorialEventsAreTracked() {
        // Uses the SDK built at startup from the assets config, whose AppsFlyer logs these events.
        IFlareSDK sdk = FlareSDKApplication.sdk;
        sdk.setPlatformUser("pu-1", "pw");
        sdk.trackPlayerLevel(5);
        sdk.trackTutorialStep("intro");
        sdk.trackTutorialCompleted();
        // The level becomes PlayerLevel with a level value; a tutorial step and the completion
        // both log TutorialFinished, with and without tutorial_id.
        assertEquals(List.of("trackEvent af_login null", "trackEvent PlayerLevel {level=5}", "trackEvent TutorialFinished {tutorial_id=intro}", "trackEvent TutorialFinished {}"),
                logs("AppsFlyer", "trackEvent"));
    }

    @Test
    public void deepLinkFeedsUserAttributes() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://open?userattr[level]=12&userattr[tier]=gold"));
        // Paused after setup, so the activity goes through a full resume and pause.
        Robolectric.buildActivity(GameActivity.class, intent).setup().pause();
        FlareSDK sdk = (FlareSDK) FlareSDKApplication.sdk;
        assertTrue(sdk.hasNewTrackingUserAttributes());
        // The tracking attributes come as JSON text, parsed here into a map whose values stay
        // strings.
        assertEquals(Map.of("level", "12", "tier", "gold"), new Gson().fromJson(sdk.getTrackingUserAttributes(), Map.class));
        // Reading the attributes clears the new mark.
        assertFalse(sdk.hasNewTrackingUserAttributes());
    }

    @Test
    public void socialPageOpensItsFallbackWhenNoAppHandlesIt() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.example/flare"));
        // Only the fallback web link can be resolved, to a browser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, browser);

        // No app handles the Twitter page, so the fallback is opened from the application context,
        // which Android requires to carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(((FlareSDK) FlareSDKApplication.sdk).getSocialSystem().twitterOpenPage("flare"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(fallback.getData(), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Instagram's page has no resolvable target here, so the call returns false.
        assertFalse(((FlareSDK) FlareSDKApplication.sdk).getSocialSystem().instagramOpenPage("flare"));
    }

    @Test
    public void debugInformationGetsTheAdvertisingId() throws InterruptedException {
        Robolectric.buildActivity(GameActivity.class).setup();
        long deadline = System.currentTimeMillis() + 5000;
        String deviceId = FlareSDKApplication.sdk.getDebugInformation().deviceId;
        // The advertising id arrives asynchronously and deviceId reads Fetching until then, so the
        // loop idles the main looper every 20 ms for up to 5 s.
        while ("Fetching".equals(deviceId) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            deviceId = FlareSDKApplication.sdk.getDebugInformation().deviceId;
        }
        assertNotNull(deviceId);
        assertNotEquals("Fetching", deviceId);
    }

    @Test
    public void configRules() {
        // debug is true, plugin A is enabled with a whole-number delay, B's enabled is the string
        // "true", and the live section is empty.
        FlareSDKConfig config = new FlareSDKConfig(RuntimeEnvironment.getApplication(),
                "{\"staging\":{\"debug\":true,\"plugins\":{\"A\":{\"enabled\":true,\"delay\":3},\"B\":{\"enabled\":\"true\"}}},\"live\":{}}", true);
        assertTrue(config.isSettingEnabled("debug"));
        assertTrue(config.isPluginEnabled("A"));
        // Only Boolean true enables a plugin; the string "true" doesn't.
        assertFalse(config.isPluginEnabled("B"));
        assertFalse(config.isPluginEnabled("C"));
        assertNull(config.configForPlugin("C"));
        // A whole number comes back as Long because of LONG_OR_DOUBLE.
        assertEquals(3L, config.configForPlugin("A").get("delay"));
        assertEquals(FlareSDKConfig.DEFAULT_USER_ATTRIBUTES_PATTERN, config.getUserAttributesPattern());
        // Live is chosen, but this config has only staging, so plugin lookups find nothing.
        assertNull(new FlareSDKConfig(RuntimeEnvironment.getApplication(), "{\"staging\":{}}", false).configForPlugin("A"));
    }

    @Test
    public void eventPatternRules() {
        // Known keys are replaced and unknown ones are kept.
        assertEquals("a_1_{b}", FlareSDKUtil.processEventPattern("a_{a}_{b}", Map.of("a", 1)));
        assertEquals("x_{a}", FlareSDKUtil.processEventPattern("x_{a}", null));
        // The replacement goes in literally, so $1 and a backslash are not read as a group
        // reference or an escape.
        assertEquals("$1\\", FlareSDKUtil.processEventPattern("{a}", Map.of("a", "$1\\")));
        assertFalse(FlareSDKUtil.isOptionalConfigFlagSet(null, "debug"));
    }
}
