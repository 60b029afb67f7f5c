/*
 * Wraps a loaded Facebook InterstitialAd as an AdAdapter, so callers can check readiness and show
 * it without the SDK; FacebookAdapter creates it after loading.
 */
package com.daldarel.adhub.facebook;

import com.facebook.ads.InterstitialAd;
import com.daldarel.adhub.AdAdapter;

public final class FacebookInterstitialAd implements AdAdapter {
    private InterstitialAd interstitialAd;

    FacebookInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public final void show() {
        this.interstitialAd.show();
    }

    @Override
    public final boolean isLoaded() {
        return this.interstitialAd.isAdLoaded();
    }
}
