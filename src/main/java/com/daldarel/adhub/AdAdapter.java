package com.daldarel.adhub;

/**
 * A loaded interstitial or rewarded video ad of any network, ready to be shown.
 */
public interface AdAdapter {
    void show();

    boolean isLoaded();
}
