// Stand-in for the Facebook Audience Network SDK's InterstitialAd: only the members FacebookAdapter and
// FacebookInterstitialAd call; a load answers later on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    // A placement id of the form <digits>_<digits> fills; any other fails.
    public void loadAd() {
        final boolean fill = placementId != null && placementId.matches("\\d+_\\d+");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this,
                            new AdError("No fill: invalid placement id " + placementId));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    // Plays the ad through at once: displayed, then dismissed.
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
            listener.onInterstitialDismissed(this);
        }
    }
}
