package com.daldarel.adhub;

/**
 * Result of a rewarded video request; onReward comes when the video was watched to the end.
 */
public interface RewardVideoAdAdapterListener extends AdAdapterListener {
    void onReward();
}
