/*
 * Exercises AdHub's three ad paths under Robolectric: interstitials that try the Facebook id
 * before the AdMob unit, reward videos that one load serves to later requests, and native ads
 * drawn into a caller's layout and then reused from a cache. Each test builds a hub with per-type
 * ids through hub(), makes requests with a Recorder as listener, then drains the main looper with
 * idle() so posted callbacks run before the events are checked. Recorder logs each callback as one
 * word, so a whole expected sequence of callbacks is asserted as one string.
 */
package com.daldarel.adhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldarel.adhub.admob.InterstitialAdapter;
import com.daldarel.adhub.admob.RewardVideoAdapter;
import com.daldarel.adhub.facebook.FacebookInterstitialAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHubTest {
    /**
     * The tests rely on FB_OK and ADMOB_OK loading and on BAD failing on every network it is given
     * to.
     */
    private static final String FB_OK = "123_456";
    private static final String ADMOB_OK = "ca-app-pub-1/2";
    private static final String ADMOB_NO_LOGO = "ca-app-pub-1/0";
    private static final String BAD = "bad";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    @Test
    public void interstitialFromFacebookShowsAndCloses() {
        // The Facebook id loads, so the AdMob interstitial id BAD is never needed.
        hub(FB_OK, BAD, null).loadInterstitial(null, recorder);
        // Load results reach the listener through the main looper, so nothing is recorded until it
        // is drained.
        idle();
        assertTrue(recorder.ad instanceof FacebookInterstitialAd);
        assertTrue(recorder.ad.isLoaded());
        // show() reports close to the same listener, right after its loaded event.
        recorder.ad.show();
        assertEquals("[loaded, close]", recorder.events.toString());
    }

    @Test
    public void interstitialFallsToAdMobAndFailsOnceAtTheEnd() {
        // Facebook fails on BAD, and the hub moves on to the AdMob interstitial unit.
        hub(BAD, ADMOB_OK, null).loadInterstitial(null, recorder);
        idle();
        assertTrue(recorder.ad instanceof InterstitialAdapter);
        // A request's own ad unit wins over the configured default.
        Recorder withUnit = new Recorder();
        hub(null, BAD, null).loadInterstitial(parameter(null, ADMOB_OK), withUnit);
        idle();
        assertTrue(withUnit.ad instanceof InterstitialAdapter);
        Recorder bothFail = new Recorder();
        hub(BAD, BAD, null).loadInterstitial(null, bothFail);
        idle();
        // With both networks failing, the listener hears a single error, not one per network.
        assertEquals("[error]", bothFail.events.toString());
    }

    @Test
    public void rewardVideoFromAdMobRewardsThenCloses() {
        // The reward video comes from the AdMob unit even though a Facebook interstitial id is
        // also set.
        AdHub hub = hub(FB_OK, null, ADMOB_OK);
        hub.loadRewardVideo(null, recorder);
        Recorder whileLoading = new Recorder();
        // This second request comes before idle(), while the first load still runs, and gets its
        // error at once without the looper being drained.
        hub.loadRewardVideo(null, whileLoading);
        assertEquals("[error]", whileLoading.events.toString());
        idle();
        assertTrue(recorder.ad instanceof RewardVideoAdapter);
        // A request while the video is loaded gets it once, without a new load, and then its events.
        Recorder whileLoaded = new Recorder();
        hub.loadRewardVideo(null, whileLoaded);
        idle();
        assertEquals("[loaded]", whileLoaded.events.toString());
        whileLoaded.ad.show();
        assertEquals("[loaded, reward, close]", whileLoaded.events.toString());
        // The first listener only got loaded; reward and close went to the listener whose ad was
        // shown.
        assertEquals("[loaded]", recorder.events.toString());

        // After the close, the hub answers the next request with loaded again.
        Recorder afterClose = new Recorder();
        hub.loadRewardVideo(null, afterClose);
        idle();
        assertEquals("[loaded]", afterClose.events.toString());
    }

    @Test
    public void rewardVideoFailureAllowsARetry() {
        // A failed reward load leaves the hub able to start another; here the retry names its own
        // unit through the parameter.
        AdHub hub = hub(null, null, BAD);
        hub.loadRewardVideo(null, recorder);
        idle();
        assertEquals("[error]", recorder.events.toString());
        Recorder retry = new Recorder();
        hub.loadRewardVideo(parameter(null, ADMOB_OK), retry);
        idle();
        assertEquals("[loaded]", retry.events.toString());
    }

    @Test
    public void nativeFillsTheLayoutThenServesFromTheCache() {
        AdHub hub = hub(null, null, null);
        ViewGroup layout = nativeLayout();
        FrameLayout container = new FrameLayout(app);
        // The hub has no ids of its own; the Facebook placement comes only from the parameter.
        hub.showNative(layout, container, parameter(FB_OK, null), recorder);
        idle();
        assertEquals("[nativeLoaded]", recorder.events.toString());
        // On the Facebook path the caller's layout becomes the container's direct child, unlike
        // the AdMob path below, which wraps it.
        assertSame(layout, container.getChildAt(0));
        assertEquals("Test ad 123_456", text(layout, R.id.ad_headline));
        assertEquals("Body of test ad 123_456", text(layout, R.id.ad_body));
        assertEquals("Install", text(layout, R.id.ad_call_to_action));
        assertEquals("Social context of test ad 123_456", text(layout, R.id.ad_social_context));
        assertTrue(((ImageView) layout.findViewById(R.id.ad_icon)).getDrawable() != null);

        // No idle() runs before these assertions, so the second request for the same placement is
        // answered at once from the hub's cache.
        ViewGroup cached = nativeLayout();
        hub.showNative(cached, new FrameLayout(app), parameter(FB_OK, null), recorder);
        assertEquals("Test ad 123_456", text(cached, R.id.ad_headline));
        assertEquals("[nativeLoaded, nativeLoaded]", recorder.events.toString());
    }

    // The live and the cached ad differ in format, so both content and app install ads are shown;
    // the unit's content ads have no logo.
    @Test
    public void nativeFallsToAdMobAndFailsWithoutIds() {
        AdHub hub = hub(null, null, null);
        ViewGroup layout = nativeLayout();
        FrameLayout container = new FrameLayout(app);
        // The Facebook placement BAD fails, so the ad comes from the AdMob unit in the same
        // parameter.
        hub.showNative(layout, container, parameter(BAD, ADMOB_NO_LOGO), recorder);
        idle();
        assertEquals("[nativeLoaded]", recorder.events.toString());
        assertEquals("Test ad " + ADMOB_NO_LOGO, text(layout, R.id.ad_headline));
        // AdMob puts the caller's layout inside its own ad view, and that wrapper is what the
        // container holds.
        assertSame(layout, ((ViewGroup) container.getChildAt(0)).getChildAt(0));
        assertNotNull(registeredAd(container));

        ViewGroup cached = nativeLayout();
        FrameLayout cachedContainer = new FrameLayout(app);
        hub.showNative(cached, cachedContainer, parameter(null, ADMOB_NO_LOGO), recorder);
        assertEquals("Test ad " + ADMOB_NO_LOGO, text(cached, R.id.ad_headline));
        assertNotNull(registeredAd(cachedContainer));

        // An empty parameter on a hub with no ids leaves nothing to try, and nativeError arrives
        // without idle().
        hub.showNative(nativeLayout(), new FrameLayout(app), new RequestParameter(), recorder);
        assertEquals("[nativeLoaded, nativeLoaded, nativeError]", recorder.events.toString());
    }

    @Test
    public void closedHubCallsNoListener() {
        // Every id here loads, so any listener call made while closed would show in the recorder.
        AdHub hub = hub(FB_OK, ADMOB_OK, ADMOB_OK);
        hub.setClose(true);
        FrameLayout container = new FrameLayout(app);
        hub.loadInterstitial(null, recorder);
        hub.loadRewardVideo(null, recorder);
        hub.showNative(nativeLayout(), container, parameter(FB_OK, null), recorder);
        idle();
        assertEquals("[]", recorder.events.toString());
        // The native layout was not added to the container either.
        assertEquals(0, container.getChildCount());

        // After reopening, the recorder holds only the new interstitial's loaded, so the requests
        // made while closed did not deliver late.
        hub.setClose(false);
        hub.loadInterstitial(null, recorder);
        idle();
        assertEquals("[loaded]", recorder.events.toString());
    }

    /**
     * Each argument may be null, which leaves that id unset on the builder.
     */
    private AdHub hub(String fbInterstitial, String interstitial, String rewardVideo) {
        return new AdHub.Builder(app).setFbInterstitialId(fbInterstitial).setInterstitialId(interstitial)
                .setRewardVideoId(rewardVideo).build();
    }

    private static RequestParameter parameter(String placementId, String adUnit) {
        RequestParameter parameter = new RequestParameter();
        parameter.placementId = placementId;
        parameter.adUnit = adUnit;
        return parameter;
    }

    // The caller's native ad layout, with the library's ids.
    private ViewGroup nativeLayout() {
        LinearLayout layout = new LinearLayout(app);
        int[] texts = {R.id.ad_headline, R.id.ad_body, R.id.ad_call_to_action, R.id.ad_social_context};
        for (int id : texts) {
            TextView view = new TextView(app);
            view.setId(id);
            layout.addView(view);
        }
        ImageView icon = new ImageView(app);
        icon.setId(R.id.ad_icon);
        layout.addView(icon);
        FrameLayout choices = new FrameLayout(app);
        choices.setId(R.id.ad_choice_container);
        layout.addView(choices);
        return layout;
    }

    // The ad that the AdMob wrapper view in the container has registered.
    private static Object registeredAd(ViewGroup container) {
        // Content ads and app install ads use different AdMob view classes, so the wrapper's type
        // picks the getter; any other child would throw ClassCastException.
        View wrapper = container.getChildAt(0);
        return wrapper instanceof NativeContentAdView ? ((NativeContentAdView) wrapper).getNativeAd()
                : ((NativeAppInstallAdView) wrapper).getNativeAd();
    }

    private static String text(View layout, int id) {
        return ((TextView) layout.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single listener for every ad type: it implements both listener interfaces, keeps the last
     * loaded adapter in ad, and appends one word per callback to events in arrival order.
     */
    private static final class Recorder implements RewardVideoAdAdapterListener, Callback {
        final List<String> events = new ArrayList<>();
        AdAdapter ad;

        @Override
        public void onLoaded(AdAdapter adAdapter) {
            // Kept so tests can call isLoaded() and show() on what was loaded.
            ad = adAdapter;
            events.add("loaded");
        }

        @Override
        public void onError() {
            events.add("error");
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onReward() {
            events.add("reward");
        }

        @Override
        public void onAdLoaded(View view) {
            events.add("nativeLoaded");
        }

        @Override
        public void onLoadError() {
            events.add("nativeError");
        }
    }
}
