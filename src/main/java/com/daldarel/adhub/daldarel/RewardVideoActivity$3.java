package com.daldarel.adhub.daldarel;

/**
 * The countdown tick that onPrepared schedules every second on a background thread. It hands the
 * refresh to the activity's UI thread.
 */
final class RewardVideoActivity$3 implements Runnable {
    final RewardVideoActivity this$0;

    RewardVideoActivity$3(RewardVideoActivity rewardVideoActivity) {
        this.this$0 = rewardVideoActivity;
    }

    @Override
    public final void run() {
        this$0.runOnUiThread(new RewardVideoActivity$3$1(this));
    }
}
