/*
 * Base for one ad network in a fallback chain: a subclass such as FacebookAdapter serves
 * interstitial, reward video or native requests and, when it cannot, hands the same arguments to
 * nextAdapter. The context is kept for subclasses to build network SDK objects.
 */
package com.daldarel.adhub.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.daldarel.adhub.AdAdapterListener;
import com.daldarel.adhub.Callback;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.RewardVideoAdAdapterListener;

public abstract class AdNetworkAdapter {
    public Context context;
    // Adapter tried next when this network cannot serve the request.
    public AdNetworkAdapter nextAdapter;

    public abstract String getName();

    public abstract void loadInterstitial(RequestParameter requestParameter, AdAdapterListener adAdapterListener);

    public abstract void loadRewardVideo(RequestParameter requestParameter, RewardVideoAdAdapterListener rewardVideoAdAdapterListener);

    public abstract void showNative(View view, ViewGroup viewGroup, RequestParameter requestParameter, Callback callback);

    public AdNetworkAdapter(Context context) {
        this.context = context;
    }

    /**
     * Passing null ends the chain, so FacebookAdapter then reports failure to the caller's
     * listener.
     */
    public final void setNextAdapter(AdNetworkAdapter adNetworkAdapter) {
        this.nextAdapter = adNetworkAdapter;
    }
}
