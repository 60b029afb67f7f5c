/*
 * Wraps the shared AdMob rewarded video instance behind AdAdapter. Because that instance is
 * shared, show plays whatever video it currently holds, and isLoaded reports that instance's
 * current state.
 */
package com.daldarel.adhub.admob;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.daldarel.adhub.AdAdapter;

public final class RewardVideoAdapter implements AdAdapter {
    private RewardedVideoAd rewardedVideoAd;

    RewardVideoAdapter(RewardedVideoAd rewardedVideoAd) {
        this.rewardedVideoAd = rewardedVideoAd;
    }

    @Override
    public void show() {
        rewardedVideoAd.show();
    }

    @Override
    public boolean isLoaded() {
        return rewardedVideoAd.isLoaded();
    }
}
