/*
 * Checks how the AppsFlyer, Facebook and Tune plugins handle purchases, deep-link attributes,
 * event names and values, and the timing of login. It reads the log lines they write under those
 * tags. Each test builds its own SDK from a JSON string with FlareSDKTest.build and drives the
 * activity lifecycle through Robolectric. The asserted log text is the contract, so changing a
 * plugin's log format breaks these tests.
 */
package com.qualetra.sdk;

import static com.qualetra.sdk.FlareSDKTest.assertContainsAll;
import static com.qualetra.sdk.FlareSDKTest.build;
import static com.qualetra.sdk.FlareSDKTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttributionPluginsTest {

    /** A game activity that FlareSDK itself doesn't read links from, so only the plugins do. */
    public static class PlainActivity extends Activity {
    }

    /**
     * Staging config with all three plugins enabled and events on; the %s slot decides whether
     * Tune gets purchaseTrackingEnabled, while AppsFlyer and Facebook have it in every case.
     */
    private static final String PLUGINS = "{\"staging\":{\"plugins\":{"
            + "\"AppsFlyerPlugin\":{\"enabled\":true,\"devKey\":\"dev-key\",\"events\":true,\"purchaseTrackingEnabled\":true},"
            + "\"FacebookPlugin\":{\"enabled\":true,\"facebookAppId\":\"fb\",\"displayName\":\"G\",\"events\":true,\"purchaseTrackingEnabled\":true},"
            + "\"TunePlugin\":{\"enabled\":true,\"advertiserId\":\"a\",\"conversionKey\":\"c\",\"events\":true%s}}}}";

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void purchaseReachesEachPluginThatTracksPurchases() {
        IFlareSDK sdk = build(String.format(PLUGINS, ",\"purchaseTrackingEnabled\":true"));
        // setup() takes the activity through create, start and resume before the purchase.
        Robolectric.buildActivity(PlainActivity.class).setup();
        sdk.setPlatformUser("pu-1", "pw");
        sdk.trackPurchase(0.99, "tx-1", "EUR", 2);

        List<String> appsFlyer = logs("AppsFlyer", "trackEvent af_purchase");
        assertEquals(1, appsFlyer.size());
        // Only containment is checked, so the order of AppsFlyer's af_purchase values may change.
        assertContainsAll(appsFlyer.get(0), "af_revenue=0.99", "af_currency=EUR", "af_content_id=tx-1", "af_quantity=2");
        // Facebook gets price and currency as arguments, and the transaction id and count as fb_
        // fields.
        assertEquals(List.of("logPurchase fb 0.99 EUR {fb_content_id=tx-1, fb_num_items=2}"), logs("Facebook", "logPurchase"));
        // Tune's purchase carries the transaction id as its only item.
        assertEquals(List.of("measureEvent purchase {revenue=0.99, currencyCode=EUR, items=[tx-1], quantity=2}"), logs("Tune", "measureEvent"));
    }

    @Test
    public void purchaseSkipsPluginsWithoutPurchaseTrackingAndIncubation() {
        // With an empty %s, Tune lacks purchaseTrackingEnabled and must stay silent, while
        // Facebook still logs one purchase.
        IFlareSDK sdk = build(String.format(PLUGINS, ""));
        Robolectric.buildActivity(PlainActivity.class).setup();
        sdk.setPlatformUser("pu-1", "pw");
        sdk.trackPurchase(0.99, "tx-1", "EUR", 2);
        assertEquals(1, logs("Facebook", "logPurchase").size());
        assertTrue(logs("Tune", "measureEvent").isEmpty());

        // Manifest meta-data turns on incubation mode. The logs are not cleared, so a Facebook
        // count still at one shows that the second purchase never reached Facebook, even with
        // purchase tracking on.
        FlareSDKTest.setMetaData("FlareSDKIncubationMode", true);
        IFlareSDK incubation = build(String.format(PLUGINS, ",\"purchaseTrackingEnabled\":true"));
        incubation.trackPurchase(0.99, "tx-2", "EUR", 1);
        assertEquals(1, logs("Facebook", "logPurchase").size());
    }

    @Test
    public void facebookRefusesAnUnknownCurrency() {
        IFlareSDK sdk = build(String.format(PLUGINS, ""));
        Robolectric.buildActivity(PlainActivity.class).setup();
        // A currency that isn't an ISO code like EUR must make trackPurchase throw.
        assertThrows(IllegalArgumentException.class, () -> sdk.trackPurchase(0.99, "tx-1", "euro", 1));
    }

    /**
     * Builds an SDK with only the given plugin section and opens a userattr link. Reports whether
     * the attributes came through as new and equal to the JSON text {"tier":"gold"}.
     */
    private static boolean attributesFrom(String section) {
        FlareSDK sdk = (FlareSDK) build("{\"staging\":{\"plugins\":{" + section + "}}}");
        sdk.setPlatformUser("pu-1", "pw");
        // The user is set before the activity opens, so the link arrives after login.
        Robolectric.buildActivity(PlainActivity.class, link("mygame://open?userattr[tier]=gold")).setup();
        return sdk.hasNewTrackingUserAttributes() && sdk.getTrackingUserAttributes().equals("{\"tier\":\"gold\"}");
    }

    @Test
    public void eachPluginsDeepLinkFeedsUserAttributes() {
        // Each plugin on its own must carry the link's attribute through to the SDK.
        assertTrue(attributesFrom("\"AppsFlyerPlugin\":{\"enabled\":true,\"devKey\":\"k\"}"));
        assertTrue(attributesFrom("\"FacebookPlugin\":{\"enabled\":true,\"facebookAppId\":\"fb\",\"displayName\":\"G\"}"));
        assertTrue(attributesFrom("\"TunePlugin\":{\"enabled\":true,\"advertiserId\":\"a\",\"conversionKey\":\"c\"}"));
    }

    @Test
    public void appsFlyerAddsCachedAttributesToConversionData() {
        FlareSDK sdk = (FlareSDK) build("{\"staging\":{\"plugins\":{\"AppsFlyerPlugin\":{\"enabled\":true,\"devKey\":\"k\"}}}}");
        Robolectric.buildActivity(PlainActivity.class, link("mygame://open?userattr[tier]=gold")).setup();
        // Takes the AppsFlyer instance from availablePlugins so that its conversion callback can
        // be called directly.
        AppsFlyerPlugin plugin = (AppsFlyerPlugin) sdk.availablePlugins.stream()
                .filter(p -> p instanceof AppsFlyerPlugin).findFirst().get();
        // Reading clears the new-attributes mark, so the assertion below shows that the conversion
        // data raised it again.
        sdk.getTrackingUserAttributes();

        // The campaign value is parsed like a link; its tier=silver must not replace the cached
        // gold, while source=ads is added.
        plugin.onInstallConversionDataLoaded(Map.of("campaign", "mygame://install?userattr[source]=ads&userattr[tier]=silver"));
        assertTrue(sdk.hasNewTrackingUserAttributes());
        assertEquals("{\"tier\":\"gold\",\"source\":\"ads\"}", sdk.getTrackingUserAttributes());
    }

    @Test
    public void appsFlyerDefersTheLaunchUntilLogin() {
        IFlareSDK sdk = build(String.format(PLUGINS, ""));
        Robolectric.buildActivity(PlainActivity.class).setup();
        // An event before login must neither start AppsFlyer tracking nor log an event.
        sdk.trackEvent("Early");
        assertTrue(logs("AppsFlyer", "startTracking").isEmpty());
        assertTrue(logs("AppsFlyer", "trackEvent").isEmpty());

        // Login then starts tracking once with the dev key and records the launch for the current
        // activity.
        sdk.setPlatformUser("pu-1", "pw");
        assertEquals(List.of("startTracking dev-key"), logs("AppsFlyer", "startTracking"));
        assertEquals(List.of("trackAppLaunch PlainActivity dev-key"), logs("AppsFlyer", "trackAppLaunch"));
    }

    @Test
    public void facebookMapsEventNamesAndSendsValuesAsText() {
        IFlareSDK sdk = build(String.format(PLUGINS, ""));
        Robolectric.buildActivity(PlainActivity.class).create();
        // The known event name must map to fb_mobile_level_achieved, with its value keeping the
        // key level.
        sdk.trackEvent("FBSDKAppEventNameAchievedLevel", Map.of("level", 3));
        assertEquals(List.of("logEvent fb fb_mobile_level_achieved {level=3}"), logs("Facebook", "logEvent"));
    }

    @Test
    public void tuneSetsKnownKeysAndReadsDates() {
        IFlareSDK sdk = build(String.format(PLUGINS, ""));
        Robolectric.buildActivity(PlainActivity.class).create();
        sdk.setPlatformUser("pu-1", "pw");
        String date = "2024-01-02T03:04:05.000Z";
        long millis = Instant.parse(date).toEpochMilli();
        // JSON payload: revenue is a numeric string, level a whole number, quantity a non-numeric
        // string, date1 and when ISO instants, and note free text.
        sdk.trackEvent("Won", "{\"revenue\":\"1.5\",\"level\":3,\"quantity\":\"many\",\"date1\":\"" + date + "\",\"when\":\"" + date + "\",\"note\":\"x\"}");
        String event = logs("Tune", "measureEvent").get(0);
        // Revenue is read as 1.5, both dates become the epoch milliseconds computed above, and
        // note passes as it is.
        assertContainsAll(event, "revenue=1.5", "level=3", "date1=" + millis, "when=" + millis, "note=x");
        // Level must stay 3, not 3.0, and quantity, which can't be read as a number, must be
        // dropped.
        assertFalse(event, event.contains("level=3.0") || event.contains("quantity"));
    }

    @Test
    public void tuneKeepsAUserSetBeforeTheFirstActivity() {
        IFlareSDK sdk = build(String.format(PLUGINS, ""));
        // The user is set before any activity exists. Tune must still get the user id once and
        // measure one session when the activity opens.
        sdk.setPlatformUser("pu-1", "pw");
        Robolectric.buildActivity(PlainActivity.class).setup();
        sdk.trackEvent("Won");
        assertEquals(List.of("setUserId pu-1"), logs("Tune", "setUserId"));
        assertEquals(1, logs("Tune", "measureSession").size());
        // An event without a payload is measured with an empty map.
        assertEquals(List.of("measureEvent Won {}"), logs("Tune", "measureEvent"));
    }
}
