/*
 * A full-screen activity that plays a rewarded video ad from its local file and reports progress
 * through broadcasts. The Ad arrives as the "AD" parcelable extra. onPrepared starts playback on
 * the first preparation and schedules a tick that refreshes the remaining-time text. Completion
 * sets rewardEarned, which enables the install click and lets close and back exit without a
 * confirmation dialog. Receivers get "reward.ad.open" on creation, "reward.ad.complete" at the end
 * of the video, and "reward.ad.reward" then "reward.ad.close" on exit.
 */
package com.daldarel.adhub.daldarel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldarel.adhub.R;
import com.daldarel.adhub.util.Util;
import com.daldarel.adhub.widget.CheckImageView;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RewardVideoActivity extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        View.OnClickListener,
        CheckImageView.OnCheckChangedListener {
    private TextView titleView;
    private TextView descView;
    private Button installButton;
    private ImageView iconView;
    private View playButton;

    /**
     * Only the first preparation starts playback by itself. Later ones leave the play button for
     * the user.
     */
    private boolean autoPlay = true;
    /**
     * Set only in onCompletion and never reset during the activity's life.
     */
    private boolean rewardEarned;
    /**
     * Keeps the impression to one send per activity instance, however often playback restarts.
     */
    private boolean impressionTracked;
    private VideoView videoView;
    private Ad ad;
    private MediaPlayer mediaPlayer;
    /**
     * Playback position in milliseconds, saved by pausePlayback and sought to only by the
     * play-button path.
     */
    private int position;

    private TextView remainingTimeView;
    private CheckImageView audioToggle;

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture timerFuture;

    static void startPlayback(RewardVideoActivity activity, boolean continuePosition) {
        activity.startPlayback(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A missing "AD" extra leaves ad null, and the next line throws. A screen value of 1 locks
        // portrait, and any other value uses sensor landscape.
        ad = (Ad) getIntent().getParcelableExtra("AD");
        if (ad.screen == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(R.layout.activity_reward_video);

        videoView = (VideoView) findViewById(R.id.video);
        audioToggle = (CheckImageView) findViewById(R.id.audio);

        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        installButton = (Button) findViewById(R.id.install);
        iconView = (ImageView) findViewById(R.id.icon);
        playButton = findViewById(R.id.play_button);
        titleView.setText(ad.ad_title);
        descView.setText(ad.ad_descr);

        Util.picasso.load(ad.ad_img_icon).into(iconView);

        installButton.setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        audioToggle.setOnCheckChangedListener(this);
        remainingTimeView = (TextView) findViewById(R.id.remaining_time);
        playButton.setOnClickListener(this);

        videoView.setVideoURI(Uri.parse(ad.videoPath));
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        // Sent from onCreate, so each time the activity is recreated it is sent again.
        sendBroadcast(new Intent("reward.ad.open"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing saves the position and shows the play button. onResume does not restart
        // playback, so the user must tap play.
        pausePlayback();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            // Before the reward is earned, closing asks for confirmation. Afterwards it exits
            // directly.
            if (!rewardEarned) {
                showCloseDialog();
            } else {
                closeActivity();
            }
        } else if (id == R.id.play_button) {
            startPlayback(true);
        } else if (id == R.id.install) {
            // Install clicks do nothing until the video completes. After that, each click is
            // handled and click tracking is sent.
            if (rewardEarned) {
                Util.disposeAdClick(this, ad);
                Tracker.send(this, ad.ad_click_track_url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!rewardEarned) {
            showCloseDialog();
        } else {
            closeActivity();
        }
    }

    /**
     * Playback is paused before the dialog appears, and the play button stays visible. Dismissing
     * the dialog without choosing still leaves a way to resume. "Resume Video" starts without
     * seeking.
     */
    private void showCloseDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Close Video?")
                .setMessage("You will lose your reward")
                .setPositiveButton("Resume Video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPlayback(false);
                    }
                })
                .setNegativeButton("Close Video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        closeActivity();
                    }
                })
                .create();

        pausePlayback();
        playButton.setVisibility(View.VISIBLE);
        dialog.show();
    }

    /**
     * With continuePosition true, the saved position is sought before starting. This is the
     * play-button path.
     */
    private void startPlayback(boolean continuePosition) {
        playButton.setVisibility(View.GONE);
        if (continuePosition) {
            videoView.seekTo(position);
        }
        videoView.start();
        if (!impressionTracked) {
            Tracker.send(this, ad.ad_impression_track_url);
            impressionTracked = true;
        }
    }

    private void pausePlayback() {
        // Acts only while playing, so a second call neither overwrites the saved position nor
        // changes the button.
        if (videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }


    /**
     * The reward broadcast is sent before the close broadcast, so receivers learn of the reward
     * first. finish does not stop this method, so both broadcasts still go out.
     */
    private void closeActivity() {
        finish();
        if (rewardEarned) {
            sendBroadcast(new Intent("reward.ad.reward"));
        }
        sendBroadcast(new Intent("reward.ad.close"));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        rewardEarned = true;
        sendBroadcast(new Intent("reward.ad.complete"));
        installButton.setEnabled(true);
        // Called at once so the final text appears without waiting for the next tick.
        updateRemainingTime();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // The audio toggle appears only once a player exists for onCheckChanged to act on.
        audioToggle.setVisibility(View.VISIBLE);
        if (autoPlay) {
            startPlayback(false);
            autoPlay = false;
        }
        // Ticks every 1000 ms on the scheduler's background thread, starting immediately. A player
        // prepared again, as after the app returns from the background, replaces the earlier tick.
        if (timerFuture != null) {
            timerFuture.cancel(true);
        }
        timerFuture = scheduler.scheduleAtFixedRate(new RemainingTimeTick(this), 0L, 1000L, TimeUnit.MILLISECONDS);
    }

    final void updateRemainingTime() {
        // Paused playback leaves the text unchanged. After completion the player no longer plays,
        // and the final text is shown.
        if (!videoView.isPlaying() && !rewardEarned) {
            return;
        }
        // Rounded to the nearest second: for example, duration 30000 and position 12400 leave
        // 17600 ms, and 17.6 rounds to 18.
        int seconds = (int) Math.round((mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000.0);

        // A rounded value of zero or less shows the final text even before the completion callback
        // arrives.
        if (seconds > 0 && !rewardEarned) {
            remainingTimeView.setText(String.format(Locale.getDefault(), "%d seconds remaining", seconds));
        } else {
            remainingTimeView.setText("Play complete!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tick before the scheduler shuts down, so no further updates touch the views.
        if (timerFuture != null) {
            timerFuture.cancel(true);
        }
        // Ends the scheduler's thread with the activity.
        scheduler.shutdownNow();
    }

    @Override
    public final void onCheckChanged(boolean isChecked) {
        // Before the first preparation there is no player, and the toggle has no effect. Checked
        // mutes both channels and unchecked restores full volume.
        if (mediaPlayer != null) {
            if (isChecked) {
                mediaPlayer.setVolume(0, 0);
            } else {
                mediaPlayer.setVolume(1, 1);
            }
        }
    }
}
