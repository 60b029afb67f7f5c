/*
 * A frame layout that reports one ad's impression and clicks. On creation it starts a
 * ViewabilityTracker that watches this view itself. When the tracker reports an impression, the
 * ad's impression tracking URL is sent. bindClickListener adds click handling and tracking to any
 * child view.
 */
package com.daldarel.adhub.daldarel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.daldarel.adhub.common.AdUtils;
import com.daldarel.adhub.util.Util;

public class AdWrapperView extends FrameLayout implements ViewabilityTracker.ImpressionListener {
    private ViewabilityTracker impressionTracker;
    private Ad ad;

    public AdWrapperView(Context context) {
        super(context);
        init();
    }

    public AdWrapperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        int w = AdUtils.dp2px(20.0F);
        int h = AdUtils.dp2px(20.0F);
        // The tracker gets the product of the two converted sizes, so the threshold is an area in
        // pixels, not a length.
        int area = w * h;
        impressionTracker = new ViewabilityTracker(getContext(), this, this, area, 1000);
        impressionTracker.bind(this);
    }

    public final void setAd(Ad ad) {
        this.ad = ad;
    }

    /**
     * setAd must be called before a click, because the listener reads the ad only when clicked. A
     * null ad at that point throws NullPointerException.
     */
    public final void bindClickListener(View view, final Runnable callback) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The click URL is wrapped with the ad id and the app's package name and opened.
                // Click tracking is sent next, and the optional callback runs last.
                Util.disposeUrl(getContext(), AdUtils.buildReferrerUrl(ad.ad_click_url, ad.id, AdUtils.getPackageName()));
                Tracker.send(getContext(), ad.ad_click_track_url);
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    @Override
    public final void onImpression() {
        // An impression reported before setAd is only logged, not tracked.
        if (ad != null) {
            Tracker.send(getContext(), ad.ad_impression_track_url);
        } else {
            AdUtils.logDebug("AdHub", "Please set ad to NativeAdView");
        }
    }
}
