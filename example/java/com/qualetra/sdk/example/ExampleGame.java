package com.qualetra.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qualetra.sdk.FlareSDK;
import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.FlareSDKDeeplinkProxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubs.GatewayStandIn;

/**
 * Starts the SDK as a game does, with Robolectric as the Android host: the manifest's
 * FlareSDKApplication reads assets/FlareSDK/flaresdk.json, and the game's activity is opened with a
 * deep link and taken through created, started, resumed and paused. Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The game's only activity. */
    public static class GameActivity extends Activity implements FlareSDKDeeplinkProxy {
    }

    private static GatewayStandIn gateway;

    /** The game's servers, where the config's incubationGatewayUrl points. */
    @BeforeClass
    public static void startGateway() throws IOException {
        gateway = new GatewayStandIn(18080);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Test
    public void play() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://open?userattr[level]=12&userattr[tier]=gold"));
        Robolectric.buildActivity(GameActivity.class, link).create().start().resume().pause();
        System.out.println("tracking user attributes: " + ((FlareSDK) FlareSDKApplication.sdk).getTrackingUserAttributes());
    }
}
