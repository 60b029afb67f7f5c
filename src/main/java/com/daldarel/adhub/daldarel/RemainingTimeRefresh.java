/*
 * Posted to the UI thread by RemainingTimeTick; asks the activity to update its remaining time.
 */
package com.daldarel.adhub.daldarel;

final class RemainingTimeRefresh implements Runnable {
    private RemainingTimeTick tick;

    RemainingTimeRefresh(RemainingTimeTick tick) {
        this.tick = tick;
    }

    @Override
    public final void run() {
        tick.activity.updateRemainingTime();
    }
}
