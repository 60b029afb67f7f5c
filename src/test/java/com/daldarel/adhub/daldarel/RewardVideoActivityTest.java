/*
 * Runs RewardVideoActivity for one house ad built in setUp, whose video is an empty temp file, and
 * checks the screen, the countdown, mute, the install button and the broadcasts the activity
 * sends. Playback is driven by hand: prepared() and completed() call the VideoView's listeners
 * with a ShadowMediaPlayer registered as 30000 ms long. A receiver records every reward.ad.*
 * broadcast, so a test can assert their whole order. Icon downloads and tracking go to the
 * HouseAdServer, since TestHost points the HTTP proxy at it.
 */
package com.daldarel.adhub.daldarel;

import static com.daldarel.adhub.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import adserver.HouseAdServer;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoActivityTest {
    /**
     * The host name only appears in URLs; the proxy sends every request to the local server, which
     * serves the /apidomain/ paths.
     */
    private static final String HOST = "http://adx.conversion-host.example/apidomain/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HouseAdServer server;
    private ActivityController<RewardVideoActivity> controller;
    private RewardVideoActivity activity;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        AdUtils.init(app);
        IntentFilter filter = new IntentFilter();
        // Only these four actions reach the receiver, so broadcasts holds the activity's events
        // and nothing else.
        for (String action : new String[]{"reward.ad.open", "reward.ad.complete", "reward.ad.reward", "reward.ad.close"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        Ad ad = new Ad();
        ad.id = 8;
        ad.screen = 1;
        ad.ad_title = "Puzzle";
        ad.ad_descr = "Play it";
        ad.ad_img_icon = HOST + "media/icon.png";
        // The click URL already has a referrer with utm_source; the activity appends ad_id and
        // from_package, as the first test asserts.
        ad.ad_click_url = "market://details?id=com.example.puzzle&referrer=utm_source%3Dhouse_ad";
        ad.ad_click_track_url = HOST + "track/click?ad=8";
        ad.ad_impression_track_url = HOST + "track/impression?ad=8";
        // An empty file is enough, since ShadowMediaPlayer takes the duration from the MediaInfo
        // registered below.
        ad.videoPath = File.createTempFile("video", ".mp4").getAbsolutePath();
        Intent intent = new Intent(app, RewardVideoActivity.class).putExtra("AD", ad);
        controller = Robolectric.buildActivity(RewardVideoActivity.class, intent).setup();
        activity = controller.get();
        // A duration of 30000 ms and no preparation delay, so prepare() below completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.videoPath), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // A separate player handed to the VideoView listeners; the activity reads its position and
        // sets its volume once prepared.
        player = new MediaPlayer();
        player.setDataSource(ad.videoPath);
        player.prepare();
    }

    @Test
    public void playsThroughThenRewardsOnClose() throws Exception {
        int impressions = server.count("/apidomain/track/impression?ad=8");
        int clicks = server.count("/apidomain/track/click?ad=8");
        assertEquals("Puzzle", text(R.id.title));
        assertEquals("Play it", text(R.id.desc));
        // The test expects portrait for an ad whose screen is 1.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        waitFor(() -> server.count("/apidomain/media/icon.png") > 0);
        // The mute button stays hidden until the player is prepared.
        assertEquals(View.GONE, activity.findViewById(R.id.audio).getVisibility());

        prepared();
        assertTrue(video().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio).getVisibility());
        // At position 0 all 30000 ms are left, shown as 30 seconds; the text updates off the main
        // thread, hence waitFor.
        waitFor(() -> "30 seconds remaining".equals(text(R.id.remaining_time)));
        waitFor(() -> server.count("/apidomain/track/impression?ad=8") == impressions + 1);

        completed();
        // Completion enables install; before it, the next test shows a click opens nothing.
        assertEquals("Play complete!", text(R.id.remaining_time));
        assertTrue(activity.findViewById(R.id.install).isEnabled());
        activity.findViewById(R.id.install).performClick();
        Uri opened = shadowOf(app).getNextStartedActivity().getData();
        // The activity adds ad_id 8 and the package name to the house referrer.
        assertEquals("utm_source=house_ad&ad_id=8&from_package=" + app.getPackageName(), opened.getQueryParameter("referrer"));
        waitFor(() -> server.count("/apidomain/track/click?ad=8") == clicks + 1);

        activity.findViewById(R.id.close).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // reward comes only after complete, and close last.
        assertEquals("[reward.ad.open, reward.ad.complete, reward.ad.reward, reward.ad.close]", broadcasts.toString());
    }

    @Test
    public void closingBeforeTheEndAsksAndEarnsNothing() {
        prepared();
        activity.findViewById(R.id.install).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Closing mid-play pauses the video, shows the play button and asks first.
        activity.findViewById(R.id.close).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close Video?", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(video().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button).getVisibility());
        // The positive button resumes playback and keeps the activity open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(video().isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.play_button).getVisibility());
        assertFalse(activity.isFinishing());

        // Back asks the same question; its negative button finishes the activity.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // No complete or reward broadcast, because playback never ended.
        assertEquals("[reward.ad.open, reward.ad.close]", broadcasts.toString());
    }

    @Test
    public void muteToggleSetsTheVolumeOnceThePlayerIsPrepared() {
        View audio = activity.findViewById(R.id.audio);
        float initial = shadowOf(player).getLeftVolume();
        // Before prepare the toggle leaves the player's volume unchanged.
        audio.performClick();
        assertEquals(initial, shadowOf(player).getLeftVolume(), 0f);
        prepared();
        // Once prepared, the toggle alternates the volume, starting with 1 and then 0.
        audio.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        audio.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void countdownRoundsTheRemainingSecondsAndStopsWhilePaused() {
        prepared();
        // 30000 - 12400 = 17600 ms left, shown as 18 seconds, so the seconds are rounded, not
        // truncated.
        shadowOf(player).setCurrentPosition(12400);
        activity.updateRemainingTime();
        assertEquals("18 seconds remaining", text(R.id.remaining_time));
        // Back pauses playback, so the countdown no longer changes: 20000 would otherwise show 10
        // seconds.
        activity.onBackPressed();
        shadowOf(player).setCurrentPosition(20000);
        activity.updateRemainingTime();
        assertEquals("18 seconds remaining", text(R.id.remaining_time));
    }

    @Test
    public void preparingAgainReplacesTheTickAndDestroyEndsItsThread() throws Exception {
        prepared();
        // Each prepare cancels the previous scheduled tick and schedules a new one.
        Future<?> firstTick = (Future<?>) field("timerFuture");
        prepared();
        assertTrue(firstTick.isCancelled());
        assertFalse(((Future<?>) field("timerFuture")).isCancelled());
        controller.pause().stop().destroy();
        // Destroying the activity shuts down the executor that ran the ticks.
        assertTrue(((ExecutorService) field("scheduler")).isShutdown());
    }

    private Object field(String name) throws Exception {
        Field field = RewardVideoActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    // The host's part: the player is prepared and plays.
    private void prepared() {
        // As the VideoView would: the prepared callback, then playback starts.
        shadowOf(video()).getOnPreparedListener().onPrepared(player);
        player.start();
    }

    // The host's part: the video has played to its end.
    private void completed() {
        // The position is set to the end before completion, so the countdown reads the finished
        // state.
        shadowOf(player).setCurrentPosition(30000);
        shadowOf(video()).getOnCompletionListener().onCompletion(player);
        idle();
    }

    private VideoView video() {
        return (VideoView) activity.findViewById(R.id.video);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
