/*
 * Shows a cached video ad in a separate window added through WindowManager, using one instance for
 * the whole process. load asks AdLoader2 for the next ad and keeps it in nextVideoAd. show posts
 * to the main thread, where internalShow moves that ad into loadedVideoAd and builds the layout
 * once. It then wraps the layout in an AdWrapperView for impression and click tracking, sizes and
 * places the window, and starts loading the following ad. internalRemoveWindow takes the window
 * down and clears the shown ad's video, and attachTo must give an Activity before any show,
 * because the views are inflated from it.
 */
package com.daldarel.adhub.daldarel;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldarel.adhub.R;
import com.daldarel.adhub.common.AdUtils;
import com.daldarel.adhub.util.FileUtil;
import com.daldarel.adhub.util.Util;

public class FloatingVideo implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    private WindowManager windowManager;
    private Ad loadedVideoAd;
    private Ad nextVideoAd;

    /**
     * A main-looper handler, so show and close run their window work on the UI thread from any
     * calling thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private int width;
    private int height;
    private int videoSize;

    private VideoView videoView;
    private TextView title;
    private boolean paused;
    private AdLoader2 videoAdLoader;
    private AdWrapperView realWindow;
    private View window;
    private boolean isShowing;
    /**
     * Read when a window is shown, so it must be set before show. When true, a click on the window
     * also removes it.
     */
    private boolean clickClose = false;
    private Context context;

    public void setClickClose(boolean clickClose) {
        this.clickClose = clickClose;
    }

    public final static class Config {
    }

    /**
     * volatile, so a thread passing the unlocked null check in get sees a fully built instance.
     */
    private static volatile FloatingVideo INSTANCE;

    public static FloatingVideo get(Context context, String adUnit) {
        return get(context, adUnit, null);
    }

    /**
     * The first call's context and adUnit create the instance. Later calls return that instance
     * and pass no arguments into it.
     */
    public static FloatingVideo get(Context context, String adUnit, Config config) {
        if (INSTANCE == null) {
            synchronized (FloatingVideo.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FloatingVideo(context, adUnit, config);
                }
            }
        }

        return INSTANCE;
    }

    private FloatingVideo(Context context, String adUnit, Config config) {
        this.videoAdLoader = new AdLoader2(context, adUnit);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.window = null;
    }

    /**
     * Replaces the window manager with the activity's own and drops the cached layout, so the next
     * show inflates views against this activity. It then removes any window still recorded as
     * shown.
     */
    public void attachTo(Activity context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.window = null;
        internalRemoveWindow();
    }

    /**
     * A loaded ad only replaces nextVideoAd, overwriting one that was never shown. A failure is
     * only logged.
     */
    public void load() {
        this.videoAdLoader.load(new AdLoader2.AdLoadListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                nextVideoAd = ad;
            }

            @Override
            public void onAdLoadFailed(String error) {
                AdUtils.logDebug("FLOAT_VIDEO", error);
            }
        });
    }

    /**
     * An ad counts as loaded only while its video file exists. A false result also starts a load,
     * so polling this method retries loading.
     */
    public boolean isLoaded() {
        boolean loaded = nextVideoAd != null && FileUtil.exists(nextVideoAd.videoPath);
        if (!loaded) {
            load();
        }

        return loaded;
    }

    public boolean isLoading() {
        return videoAdLoader.isLoading();
    }

    public void show(final int x, final int y) {
        show(false, x, y);
    }

    /**
     * x and y give the desired center of the window before clamping to the screen.
     */
    public void show(final boolean showTitle, final int x, final int y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                internalShow(showTitle, x, y);
            }
        });
    }

    private void internalShow(boolean showTitle, int x, int y) {
        if (isShowing) {
            return;
        }

        // A false isLoaded has already called load. This branch only logs and, if the loader is
        // idle, calls load again.
        if (!isLoaded()) {
            if (!videoAdLoader.isLoading()) {
                AdUtils.logDebug("FLOAT_VIDEO", "Floating Video, last load fails,try load video again");
                load();
            } else {
                AdUtils.logDebug("FLOAT_VIDEO", "Floating Video, video is loading, can not show");
            }
            return;
        }
        // Any earlier window is removed and its ad's video cleared before the new ad takes over.
        internalRemoveWindow();

        // Clearing nextVideoAd makes isLoaded report false until another ad arrives. loadedVideoAd
        // is what internalRemoveWindow later clears.
        loadedVideoAd = nextVideoAd;
        nextVideoAd = null;

        WindowManager.LayoutParams lpParams = new WindowManager.LayoutParams();
        View windowView = initWindow();

        if (showTitle) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
        title.setText(loadedVideoAd.ad_title);

        AdUtils.logDebug("AdHub", "loaded video path:" + loadedVideoAd.videoPath);
        videoView.setVideoURI(Uri.parse(loadedVideoAd.videoPath));

        // A new wrapper is made for each show, so impression tracking starts fresh for every shown
        // ad.
        realWindow = new AdWrapperView(context);
        realWindow.setAd(loadedVideoAd);

        if (clickClose) {
            realWindow.bindClickListener(windowView, new Runnable() {
                @Override
                public void run() {
                    internalRemoveWindow();
                }
            });
        } else {
            realWindow.bindClickListener(windowView, null);
        }

        Util.addAdViewToContainer(windowView, realWindow);
        // Unspecified measure specs let the window take the layout's natural size.
        realWindow.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        width = realWindow.getMeasuredWidth();
        height = realWindow.getMeasuredHeight();

        lpParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lpParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With BOTTOM | LEFT gravity, lpParams.x is the offset from the left edge and lpParams.y
        // the offset up from the bottom edge. The y argument to show is therefore measured from
        // the bottom.
        lpParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lpParams.format = PixelFormat.RGBA_8888;

        // For example, with a 300x200 window on a 1080x1920 screen, x=100 gives left -50, clamped
        // to 0. y=1900 gives top 1800, clamped to 1920-200=1720.
        int left = x - width / 2;
        int top = y - height / 2;
        lpParams.x = Math.min(AdUtils.getScreenWidth() - width, Math.max(0, left));
        lpParams.y = Math.min(AdUtils.getScreenHeight() - height, Math.max(0, top));
        lpParams.width = width;
        lpParams.height = height;

        // A failed add leaves isShowing false, so onPrepared will not start playback.
        try {
            windowManager.addView(realWindow, lpParams);
            isShowing = true;
        } catch (Exception e) {
            isShowing = false;
            AdUtils.logDebug("FLOAT_VIDEO", "Floating Video, fail to add the window: " + e);
        }

        // Loading of the next ad begins right after this show, whether or not the window was
        // added.
        this.load();
    }

    // Rotates the point around the origin by the given angle in degrees.
    private Point rotate(Point point, int degree) {
        double radian = Math.toRadians(degree);
        int x2 = (int) (Math.cos(radian) * point.x - Math.sin(radian) * point.y);
        int y2 = (int) (Math.sin(radian) * point.x + Math.cos(radian) * point.y);
        return new Point(x2, y2);
    }

    /**
     * The layout is inflated and its listeners registered only while window is null, which is at
     * first use and after attachTo. setZOrderOnTop draws the video surface above the window's
     * other content.
     */
    private View initWindow() {
        if (this.window == null) {
            this.window = LayoutInflater.from(context).inflate(R.layout.layout_floating_video, new FrameLayout(context));
            title = (TextView) this.window.findViewById(R.id.title);
            videoView = (VideoView) this.window.findViewById(R.id.video);

            View videoContainer = this.window.findViewById(R.id.video_container);
            // A nonzero videoSize makes the video container a square of that many pixels.
            if (videoSize != 0) {
                videoContainer.getLayoutParams().width = videoSize;
                videoContainer.getLayoutParams().height = videoSize;
            }

            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnErrorListener(this);
            videoView.setZOrderOnTop(true);
        }

        return window;
    }

    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                internalRemoveWindow();
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Does nothing when no window exists. A failing removeView is printed, but the showing state
     * is still cleared, and the shown ad's clearVideo is called.
     */
    private void internalRemoveWindow() {
        if (realWindow != null) {
            try {
                windowManager.removeView(realWindow);
            } catch (Exception e) {
                e.printStackTrace();
            }

            isShowing = false;
            realWindow = null;
            Ad removedAd = loadedVideoAd;
            loadedVideoAd = null;
            if (removedAd != null) {
                AdUtils.logDebug("AdHub", "delete video file: " + removedAd.videoPath);
                removedAd.clearVideo();
            }
        }
    }

    /**
     * Restarts only playback that onPause stopped, tracked through the paused flag.
     */
    public void onResume() {
        if (paused && videoView != null) {
            videoView.start();
            paused = false;
        }
    }

    public void onPause() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            paused = true;
        }
    }

    public void onStop() {

    }

    public void onStart() {

    }

    /**
     * Drops the activity reference, so attachTo must be called again before the next show.
     */
    public void onDestroy() {
        internalRemoveWindow();
        context = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The video loops and starts only if the window was actually added.
        mp.setLooping(true);
        if (isShowing) {
            videoView.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return true;
    }
}
