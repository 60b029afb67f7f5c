package com.daldarel.adhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHubTest {
    @Test
    public void interstitialFromFacebookCloses() {
        Application app = RuntimeEnvironment.getApplication();
        AdHub hub = new AdHub.Builder(app).setFbInterstitialId("123_456").build();
        final List<String> events = new ArrayList<>();
        final AdAdapter[] loaded = new AdAdapter[1];
        hub.loadInterstitial(null, new AdAdapterListener() {
            public void onLoaded(AdAdapter a) { events.add("loaded"); loaded[0] = a; }
            public void onError() { events.add("error"); }
            public void onClose() { events.add("close"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded[0].isLoaded());
        loaded[0].show();
        assertEquals("[loaded, close]", events.toString());
    }
}
