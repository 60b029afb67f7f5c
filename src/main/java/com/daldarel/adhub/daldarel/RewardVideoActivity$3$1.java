package com.daldarel.adhub.daldarel;

/**
 * Refreshes the countdown text of the activity that owns the ticking task.
 */
final class RewardVideoActivity$3$1 implements Runnable {
    private RewardVideoActivity$3 owner;

    RewardVideoActivity$3$1(RewardVideoActivity$3 rewardVideoActivity$3) {
        this.owner = rewardVideoActivity$3;
    }

    @Override
    public final void run() {
        owner.this$0.updateRemainingTime();
    }
}
