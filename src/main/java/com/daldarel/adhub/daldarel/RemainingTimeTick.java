package com.daldarel.adhub.daldarel;

/**
 * The countdown tick that onPrepared schedules every second on a background thread. It hands the
 * refresh to the activity's UI thread.
 */
final class RemainingTimeTick implements Runnable {
    final RewardVideoActivity activity;

    RemainingTimeTick(RewardVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new RemainingTimeRefresh(this));
    }
}
