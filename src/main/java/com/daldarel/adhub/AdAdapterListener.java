package com.daldarel.adhub;

/**
 * Result of an interstitial request. onError comes once, when the last network of the chain fails.
 */
public interface AdAdapterListener {
    void onLoaded(AdAdapter adAdapter);

    void onError();

    void onClose();
}
