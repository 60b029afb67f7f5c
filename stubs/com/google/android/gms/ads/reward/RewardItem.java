// Stand-in for the AdMob SDK's RewardItem: AdMobAdapter only receives one, so it has no members.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
