// Stand-in for the AdMob SDK's MobileAds: only the member AdMobAdapter calls; each call returns a new rewarded video
// whose load answers later on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new TestRewardedVideoAd();
    }

    private static final class TestRewardedVideoAd implements RewardedVideoAd {
        private static final RewardItem REWARD = new RewardItem() {
        };

        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        // An id of the form ca-app-pub-<digits>/<digits> fills; any other fails.
        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            final boolean fill = adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loaded = fill;
                    if (listener == null) {
                        return;
                    }
                    if (fill) {
                        listener.onRewardedVideoAdLoaded();
                    } else {
                        listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        // Plays the video through at once, rewarding the user before it closes.
        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(REWARD);
                listener.onRewardedVideoAdClosed();
            }
        }
    }
}
