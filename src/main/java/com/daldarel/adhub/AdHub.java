package com.daldarel.adhub;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.daldarel.adhub.admob.AdMobAdapter;
import com.daldarel.adhub.common.AdNetworkAdapter;
import com.daldarel.adhub.common.AdUtils;
import com.daldarel.adhub.facebook.FacebookAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's start: built once by {@link Builder}, it holds the default ids and routes each request
 * to the fallback chain Facebook, then AdMob.
 */
public class AdHub {
    // Extra AdMob test device id added to every AdMob request when set.
    public static String adMobTestDeviceId;
    private static AdHub buildedInstance;

    private final AdUtils adUtils;
    private final String interstitialId;
    private final String rewardVideoId;
    private final String fbInterstitialId;
    private final boolean testAdMob;
    private volatile boolean close;

    private AdHub(Builder builder) {
        this.interstitialId = builder.interstitialId;
        this.rewardVideoId = builder.rewardVideoId;
        this.fbInterstitialId = builder.fbInterstitialId;
        this.testAdMob = builder.testAdMob;
        this.adUtils = new AdUtils(this);
    }

    public static AdHub getBuildedInstance() {
        return buildedInstance;
    }

    public String getInterstitialId() {
        return interstitialId;
    }

    public String getRewardVideoId() {
        return rewardVideoId;
    }

    public String getFbInterstitialId() {
        return fbInterstitialId;
    }

    public boolean isTestAdMob() {
        return testAdMob;
    }

    public boolean isClose() {
        return close;
    }

    /**
     * While closed, every request is dropped without calling its listener.
     */
    public void setClose(boolean close) {
        this.close = close;
    }

    public void showNative(View view, ViewGroup container, RequestParameter parameter, Callback callback) {
        adUtils.showNative(view, container, parameter, callback);
    }

    public void loadInterstitial(RequestParameter parameter, AdAdapterListener listener) {
        adUtils.loadInterstitial(parameter, listener);
    }

    public void loadRewardVideo(RequestParameter parameter, RewardVideoAdAdapterListener listener) {
        adUtils.loadRewardVideo(parameter, listener);
    }

    public static final class Builder {
        private final Context context;
        private String interstitialId;
        private String rewardVideoId;
        private String fbInterstitialId;
        private boolean testAdMob;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        // AdMob interstitial ad unit used when a request names none.
        public Builder setInterstitialId(String interstitialId) {
            this.interstitialId = interstitialId;
            return this;
        }

        // AdMob rewarded video ad unit used when a request names none.
        public Builder setRewardVideoId(String rewardVideoId) {
            this.rewardVideoId = rewardVideoId;
            return this;
        }

        // Facebook interstitial placement used when a request names none.
        public Builder setFbInterstitialId(String fbInterstitialId) {
            this.fbInterstitialId = fbInterstitialId;
            return this;
        }

        public Builder setTestAdMob(boolean testAdMob) {
            this.testAdMob = testAdMob;
            return this;
        }

        public AdHub build() {
            AdUtils.init(context);
            AdHub adHub = new AdHub(this);
            buildedInstance = adHub;
            FacebookAdapter facebook = new FacebookAdapter(context);
            AdMobAdapter adMob = new AdMobAdapter(context);
            facebook.setNextAdapter(adMob);
            List<AdNetworkAdapter> order = new ArrayList<>();
            order.add(facebook);
            order.add(adMob);
            adHub.adUtils.setLoadingOrder(order);
            return adHub;
        }
    }
}
