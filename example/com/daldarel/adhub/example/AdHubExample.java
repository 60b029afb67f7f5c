/*
 * Runs the library end to end inside Robolectric and prints what each step observed rather than
 * asserting it. A local HouseAdServer is started, and the JVM's HTTP and HTTPS proxy settings
 * point at it, so the library's requests to its fixed hosts reach this server. Four scenarios then
 * run in order: mediated ad loads, the floating video window, the rewarded video screen played to
 * its end, and an install-referrer broadcast that should reach the conversion server. Background
 * work is awaited through idle(), often in loops bounded at 200 rounds. The server is stopped in
 * finally, even when a scenario throws.
 */
package com.daldarel.adhub.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldarel.adhub.AdAdapter;
import com.daldarel.adhub.AdHub;
import com.daldarel.adhub.Callback;
import com.daldarel.adhub.R;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.RewardVideoAdAdapterListener;
import com.daldarel.adhub.daldarel.Ad;
import com.daldarel.adhub.daldarel.AdLoader2;
import com.daldarel.adhub.daldarel.FloatingVideo;
import com.daldarel.adhub.daldarel.RewardVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import adserver.HouseAdServer;

/**
 * An app's use of the library, with Robolectric as Android: run by `mvn -Pexample test`.
 */
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS, for the HTTPS conversion report
@RunWith(RobolectricTestRunner.class)
public class AdHubExample {
    /**
     * Robolectric's application, used as the context for every view built here and for the
     * library.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Serves what the library asks for from the stubs/adserver folder.
        HouseAdServer server = new HouseAdServer(new File("stubs/adserver"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port that start returns becomes the HTTP proxy port, so every plain HTTP request is
        // sent to this server, whatever its host.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        // The conversion server is reached over HTTPS; the stand-in's test key is trusted here.
        SSLContext tls = HouseAdServer.tlsContext(new File("target/test-tls.p12"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.startTls(tls)));
        // The default factory is built from the same context, so HttpsURLConnections opened later
        // accept the key this server presents.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            // Must come first: building AdHub runs AdUtils.init, and library code used by the
            // later scenarios, such as Util's image loader, needs that context.
            mediation();
            // A created and resumed activity for the floating window to attach to.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            floatingVideo(activity);
            rewardVideoScreen();
            installReferrer(server);
        } finally {
            server.stop();
        }
    }

    private void mediation() {
        AdHub adHub = new AdHub.Builder(app)
                .setFbInterstitialId("not-a-placement")
                .setInterstitialId("ca-app-pub-3940256099942544/1033173712")
                .setRewardVideoId("ca-app-pub-3940256099942544/5224354917")
                .build();

        System.out.println("== interstitial (Facebook placement is bad, AdMob serves)");
        // A null parameter makes each network use the default id given to the builder.
        adHub.loadInterstitial(null, new PrintingListener("interstitial"));
        idle();
        System.out.println("== rewarded video (Facebook hands on to AdMob)");
        adHub.loadRewardVideo(null, new PrintingListener("reward"));
        idle();

        System.out.println("== native ad in the app's own layout");
        // The native layout is built in code with the ids the library looks up, and each view is
        // kept so that what the library filled in can be read back afterwards.
        final LinearLayout adView = new LinearLayout(app);
        TextView headline = text(adView, R.id.ad_headline);
        TextView body = text(adView, R.id.ad_body);
        TextView action = text(adView, R.id.ad_call_to_action);
        TextView social = text(adView, R.id.ad_social_context);
        ImageView icon = new ImageView(app);
        icon.setId(R.id.ad_icon);
        adView.addView(icon);
        FrameLayout choices = new FrameLayout(app);
        choices.setId(R.id.ad_choice_container);
        adView.addView(choices);
        FrameLayout container = new FrameLayout(app);
        RequestParameter parameter = new RequestParameter();
        // Only the placement is set; adUnit stays null.
        parameter.placementId = "1234567890_987654321";
        adHub.showNative(adView, container, parameter, new Callback() {
            @Override
            public void onAdLoaded(View view) {
                System.out.println("native: onAdLoaded");
            }

            @Override
            public void onLoadError() {
                System.out.println("native: onLoadError");
            }
        });
        idle();
        // Checks that the texts were filled in, that the ad view became the container's child, and
        // that the icon got a drawable.
        System.out.println("native texts: " + headline.getText() + " | " + body.getText() + " | "
                + action.getText() + " | " + social.getText() + "; in container: "
                + (container.getChildAt(0) == adView) + "; icon set: " + (icon.getDrawable() != null));
    }

    private void floatingVideo(Activity activity) {
        System.out.println("== floating video");
        FloatingVideo floatingVideo = FloatingVideo.get(app, "floating");
        floatingVideo.attachTo(activity);
        floatingVideo.load();
        // Each round sleeps 20 ms, so this waits at least about 4 seconds in total before giving
        // up.
        for (int i = 0; i < 200 && !floatingVideo.isLoaded(); i++) {
            idle();
        }
        System.out.println("floating video loaded: " + floatingVideo.isLoaded());
        floatingVideo.show(true, 300, 400);
        idle();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The Robolectric shadow lists every view added to the window manager; the floating window
        // is the one that holds video_container.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (window.findViewById(R.id.video_container) != null) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
                System.out.println("window at x=" + lp.x + " y=" + lp.y + " size " + lp.width + "x" + lp.height
                        + ", title \"" + ((TextView) window.findViewById(R.id.title)).getText() + "\"");
            }
        }
        System.out.println("showing: " + floatingVideo.isShowing());
        // The idle() that follows lets the close take effect before showing is read again.
        floatingVideo.close();
        idle();
        System.out.println("after close, showing: " + floatingVideo.isShowing());
    }

    private void rewardVideoScreen() throws Exception {
        System.out.println("== rewarded video screen");
        // A one-element array lets the anonymous listener hand the ad back out to this method.
        final Ad[] loaded = new Ad[1];
        new AdLoader2(app, "reward").load(new AdLoader2.AdLoadListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                loaded[0] = ad;
            }

            @Override
            public void onAdLoadFailed(String error) {
                System.out.println("reward ad load failed: " + error);
            }
        });
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            idle();
        }
        IntentFilter filter = new IntentFilter();
        // Registers for the four reward actions, so each broadcast the screen sends is printed as
        // it arrives.
        for (String action : new String[]{"reward.ad.open", "reward.ad.complete", "reward.ad.reward", "reward.ad.close"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getAction());
            }
        }, filter);

        // Ad is Parcelable, so the loaded ad travels to the screen as the "AD" extra.
        Intent intent = new Intent(app, RewardVideoActivity.class).putExtra("AD", loaded[0]);
        RewardVideoActivity activity = Robolectric.buildActivity(RewardVideoActivity.class, intent).setup().get();
        idle();
        System.out.println("screen: " + ((TextView) activity.findViewById(R.id.title)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.desc)).getText());

        // The host plays the video: prepared, played through, completed.
        VideoView videoView = (VideoView) activity.findViewById(R.id.video);
        // ShadowMediaPlayer must know a data source before prepare; here it reports a 3000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(loaded[0].videoPath), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(loaded[0].videoPath);
        player.prepare();
        // Robolectric's VideoView does not play, so the screen's own prepared listener is called
        // by hand with this player.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        player.start();
        idle();
        System.out.println("countdown: " + ((TextView) activity.findViewById(R.id.remaining_time)).getText());
        // Moves the main looper's clock forward by the video's 3 seconds, so the countdown's
        // posted work runs as if the video had played through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        idle();
        System.out.println("after completion: " + ((TextView) activity.findViewById(R.id.remaining_time)).getText()
                + "; install enabled: " + activity.findViewById(R.id.install).isEnabled());
        // The close button is clicked after completion; isFinishing then shows whether the screen
        // ended itself.
        activity.findViewById(R.id.close).performClick();
        idle();
        System.out.println("screen finished: " + activity.isFinishing());
    }

    private void installReferrer(HouseAdServer server) {
        System.out.println("== install referrer");
        // The install-referrer broadcast with an ad_id; the loop below waits until the server has
        // recorded a conversion, or for 200 rounds.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=house_ad&utm_medium=reward&ad_id=8");
        app.sendBroadcast(referrer);
        for (int i = 0; i < 200 && server.conversions().isEmpty(); i++) {
            idle();
        }
        System.out.println("conversion server received: " + server.conversions());
    }

    /**
     * Adds a TextView with the given id to the parent and returns it, so the caller can read its
     * text later.
     */
    private TextView text(LinearLayout parent, int id) {
        TextView view = new TextView(app);
        view.setId(id);
        parent.addView(view);
        return view;
    }

    // Runs what is due on the main thread, giving background threads a moment first.
    private static void idle() {
        try {
            // The short sleep gives threads such as AdLoader2's time to post their results before
            // the looper is drained.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints every callback under its name and shows each ad as soon as it loads, so the close and
     * reward callbacks can follow.
     */
    private static final class PrintingListener implements RewardVideoAdAdapterListener {
        private final String name;

        PrintingListener(String name) {
            this.name = name;
        }

        @Override
        public void onLoaded(AdAdapter adAdapter) {
            System.out.println(name + ": onLoaded " + adAdapter.getClass().getSimpleName() + ", showing it");
            adAdapter.show();
        }

        @Override
        public void onError() {
            System.out.println(name + ": onError");
        }

        @Override
        public void onClose() {
            System.out.println(name + ": onClose");
        }

        @Override
        public void onReward() {
            System.out.println(name + ": onReward");
        }
    }
}
