// Stand-in for the AdMob SDK's NativeContentAd: only the members AdMobAdapter calls; AdLoader supplies the filled ad.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract List<NativeAd.Image> getImages();

    public abstract NativeAd.Image getLogo();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
