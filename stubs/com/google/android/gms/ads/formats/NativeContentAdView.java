// Stand-in for the AdMob SDK's NativeContentAdView: a FrameLayout that only keeps the asset views AdMobAdapter sets
// and the ad registered with it.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Only stores the given asset views and ad; unlike the AdMob SDK, setNativeAd tracks no
 * impressions or clicks.
 */
public final class NativeContentAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View imageView;
    private View logoView;
    private View callToActionView;
    private View advertiserView;

    private NativeAd nativeAd;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public void setLogoView(View view) {
        logoView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
