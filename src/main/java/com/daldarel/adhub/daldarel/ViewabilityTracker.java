/*
 * Checks the bound view on the main looper every 100 ms while it is attached. A check counts as
 * visible when the view is shown, has a visible rectangle on screen and covers at least
 * minVisibleArea pixels. visibleSince marks the start of the current unbroken visible run and is
 * reset by any failed check or by detaching. Once a run lasts minVisibleMillis, the listener is
 * told and no further check is posted.
 */
package com.daldarel.adhub.daldarel;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * Reports an impression once the bound view has shown at least minVisibleArea pixels on screen
 * for minVisibleMillis without a break. It reports once, then stops watching.
 */
public class ViewabilityTracker implements View.OnAttachStateChangeListener, Runnable {
    private static final long CHECK_INTERVAL_MILLIS = 100;

    private final ImpressionListener listener;
    private final int minVisibleArea;
    private final int minVisibleMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rect rect = new Rect();
    private View view;
    /**
     * -1 means the view was not visible at the last check.
     */
    private long visibleSince = -1;
    private boolean reported;

    public interface ImpressionListener {
        void onImpression();
    }

    public ViewabilityTracker(Context context, View rootView, ImpressionListener listener,
                              int minVisibleArea, int minVisibleMillis) {
        this.listener = listener;
        this.minVisibleArea = minVisibleArea;
        this.minVisibleMillis = minVisibleMillis;
    }

    /**
     * Watches the view while it is attached to a window.
     */
    public void bind(View view) {
        this.view = view;
        view.addOnAttachStateChangeListener(this);
        // Already in a window, so no attach event will come; start checking now.
        if (view.getWindowToken() != null) {
            onViewAttachedToWindow(view);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (!reported) {
            // Removing first keeps repeated attaches from starting a second chain of checks.
            handler.removeCallbacks(this);
            handler.post(this);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        handler.removeCallbacks(this);
        // A detach breaks the run, so the time starts again from zero on the next attach.
        visibleSince = -1;
    }

    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();
        // The area is computed in long to keep it from overflowing; for example a 400 by 300
        // rectangle gives 120000, which passes a minVisibleArea of 50000.
        boolean visible = view.isShown() && view.getGlobalVisibleRect(rect)
                && (long) rect.width() * rect.height() >= minVisibleArea;
        if (!visible) {
            visibleSince = -1;
        } else if (visibleSince < 0) {
            visibleSince = now;
        }
        // With minVisibleMillis 1000 and the view visible from the check at 0 ms, checks at 100,
        // 200 and so on follow, and the check at or after 1000 ms reports and stops.
        if (visibleSince >= 0 && now - visibleSince >= minVisibleMillis) {
            reported = true;
            listener.onImpression();
            return;
        }
        handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
    }
}
