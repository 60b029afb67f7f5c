/*
 * Drives FloatingVideo and AdLoader2 against the HouseAdServer from TestHost: a video ad is loaded
 * over HTTP, shown in a window added through the activity's WindowManager, tracked on impression
 * and click, and its local file deleted on close. setUp clears the FloatingVideo singleton by
 * reflection, then gets an instance for unit "floating" and attaches it to a new activity, so each
 * test starts unloaded. Loading runs off the main thread, so tests poll with waitFor, which also
 * drains the main looper. The server lives for the whole JVM, so tracking checks compare
 * server.count against a count taken at the start of the test.
 */
package com.daldarel.adhub.daldarel;

import static com.daldarel.adhub.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldarel.adhub.R;
import com.daldarel.adhub.TestHost;
import com.daldarel.adhub.common.AdUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import adserver.HouseAdServer;

@RunWith(RobolectricTestRunner.class)
public class FloatingVideoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HouseAdServer server;
    private Activity activity;
    private FloatingVideo floatingVideo;

    @Before
    public void setUp() throws Exception {
        // AdUtils needs the application before screen sizes are read, and keepsTheWindowOnScreen
        // compares against those sizes.
        server = TestHost.server();
        AdUtils.init(app);
        // The process-wide instance would otherwise carry over from another test.
        Field instance = FloatingVideo.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        floatingVideo = FloatingVideo.get(app, "floating");
        floatingVideo.attachTo(activity);
    }

    @Test
    public void showsTheLoadedVideoInAWindowAndDeletesItOnClose() throws Exception {
        // Showing before any load adds no window.
        floatingVideo.show(100, 100);
        idle();
        assertFalse(floatingVideo.isShowing());
        loadAndShow(true, 100, 100);
        View window = window();
        assertEquals("Sample Game", ((TextView) window.findViewById(R.id.title)).getText());
        VideoView video = (VideoView) window.findViewById(R.id.video);
        // The VideoView plays a local file, which close() is expected to delete.
        File file = new File(shadowOf(video).getVideoURIString());
        assertTrue(file.exists());
        // Robolectric never prepares the media by itself, so the test fires the prepared callback
        // to start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        assertTrue(video.isPlaying());
        // onPause stops playback and onResume starts it again, following the host activity's
        // lifecycle.
        floatingVideo.onPause();
        assertFalse(video.isPlaying());
        floatingVideo.onResume();
        assertTrue(video.isPlaying());

        floatingVideo.close();
        idle();
        assertFalse(floatingVideo.isShowing());
        assertNull(window());
        assertFalse(file.exists());
    }

    @Test
    public void keepsTheWindowOnScreen() throws Exception {
        // Negative coordinates are clamped to 0,0; oversized ones put the window's far edge on the
        // screen edge, so x equals screen width minus window width.
        loadAndShow(false, -500, -500);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window().getLayoutParams();
        assertEquals(0, lp.x);
        assertEquals(0, lp.y);
        floatingVideo.close();
        // After close the same instance can load and show again.
        loadAndShow(false, 100000, 100000);
        lp = (WindowManager.LayoutParams) window().getLayoutParams();
        assertEquals(AdUtils.getScreenWidth() - lp.width, lp.x);
        assertEquals(AdUtils.getScreenHeight() - lp.height, lp.y);
        assertTrue(lp.width > 0 && lp.height > 0);
    }

    @Test
    public void clickOpensTheAdAndTracksItAndTheImpressionOnce() throws Exception {
        // Counted first, because earlier tests may already have hit these URLs.
        int clicks = server.count("/apidomain/track/click?ad=7");
        int impressions = server.count("/apidomain/track/impression?ad=7");
        // With click-close on, the click below also closes the window.
        floatingVideo.setClickClose(true);
        loadAndShow(false, 100, 100);
        // Moves the main looper clock on 3 seconds in 100 ms steps, so delayed work posted by the
        // window runs before the impression is awaited.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitFor(() -> server.count("/apidomain/track/impression?ad=7") == impressions + 1);

        ((ViewGroup) window()).getChildAt(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The referrer is itself a query string inside the link's referrer parameter; prefixing
        // "?" lets Uri parse its values.
        Uri referrer = Uri.parse("?" + opened.getData().getQueryParameter("referrer"));
        assertEquals("house_ad", referrer.getQueryParameter("utm_source"));
        assertEquals("7", referrer.getQueryParameter("ad_id"));
        assertEquals(app.getPackageName(), referrer.getQueryParameter("from_package"));
        waitFor(() -> server.count("/apidomain/track/click?ad=7") == clicks + 1);
        // The callback closed the window.
        assertFalse(floatingVideo.isShowing());
        // The click did not send a second impression.
        assertEquals(impressions + 1, server.count("/apidomain/track/impression?ad=7"));
    }

    @Test
    public void impressionWithoutAdIsNotTracked() throws Exception {
        int tracked = server.count("/apidomain/track/");
        // A wrapper view with no ad sends no tracking request; the 200 ms sleep gives any
        // background request time to arrive.
        new AdWrapperView(app).onImpression();
        Thread.sleep(200);
        assertEquals(tracked, server.count("/apidomain/track/"));
    }

    @Test
    public void loaderReportsUnknownUnitAndNoNetwork() throws Exception {
        final String[] error = new String[1];
        AdLoader2.AdLoadListener listener = new AdLoader2.AdLoadListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                error[0] = "loaded";
            }

            @Override
            public void onAdLoadFailed(String message) {
                error[0] = message;
            }
        };
        AdLoader2 loader = new AdLoader2(app, "unknown");
        loader.load(listener);
        // load() returns while the request is still running.
        assertTrue(loader.isLoading());
        waitFor(() -> error[0] != null);
        assertEquals("no ad for unit unknown", error[0]);
        assertFalse(loader.isLoading());

        error[0] = null;
        int requests = server.requests().size();
        // With no active network the loader fails before making any request, so the server's
        // request list does not grow.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new AdLoader2(app, "floating").load(listener);
        waitFor(() -> error[0] != null);
        assertEquals("no network", error[0]);
        assertEquals(requests, server.requests().size());
    }

    private void loadAndShow(boolean showTitle, int x, int y) throws Exception {
        floatingVideo.load();
        // Polls until loading has ended with an ad, not merely ended.
        waitFor(() -> !floatingVideo.isLoading() && floatingVideo.isLoaded());
        floatingVideo.show(showTitle, x, y);
        idle();
        assertTrue(floatingVideo.isShowing());
    }

    // The floating window, or null when none is added.
    private View window() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The floating window's root is an AdWrapperView; other windows such as the activity's own
        // are skipped.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof AdWrapperView) {
                return view;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
