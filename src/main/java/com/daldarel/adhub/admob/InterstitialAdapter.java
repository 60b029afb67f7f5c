/*
 * Wraps a loaded AdMob interstitial so callers see only the shared AdAdapter show and isLoaded
 * calls. The constructor is package-private, and AdMobAdapter creates one after each load.
 */
package com.daldarel.adhub.admob;

import com.google.android.gms.ads.InterstitialAd;
import com.daldarel.adhub.AdAdapter;

public final class InterstitialAdapter implements AdAdapter {
    private InterstitialAd interstitialAd;

    InterstitialAdapter(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void show() {
        interstitialAd.show();
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isLoaded();
    }
}
