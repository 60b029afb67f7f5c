/*
 * Serves native and interstitial ads from the Facebook Audience Network SDK, handing each unmet
 * request to nextAdapter or, at the end of the chain, reporting an error to the caller's listener.
 * Native ads are cached per placement by preloadNativeAd; showNative uses and removes a cached ad
 * if present, otherwise loads one on demand, and in both cases starts a new preload for the next
 * call. Loaded interstitials are returned wrapped in FacebookInterstitialAd, and reward video
 * requests are always passed on.
 */
package com.daldarel.adhub.facebook;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.daldarel.adhub.AdAdapterListener;
import com.daldarel.adhub.AdHub;
import com.daldarel.adhub.Callback;
import com.daldarel.adhub.R;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.RewardVideoAdAdapterListener;
import com.daldarel.adhub.common.AdNetworkAdapter;
import com.daldarel.adhub.common.AdUtils;

import java.util.HashMap;
import java.util.Map;

public class FacebookAdapter extends AdNetworkAdapter {

    private static final String TAG = FacebookAdapter.class.getSimpleName();

    /**
     * Holds at most one ready ad per placement id, since put replaces; it is filled only by the
     * preload listener and cleared per key by showNative.
     */
    private Map<String, NativeAd> nativeAds = new HashMap<>();

    public FacebookAdapter(Context context) {
        super(context);
    }

    /**
     * Can be called ahead of showNative to warm the cache. A failure only logs, leaving the cache
     * empty so the next showNative loads on demand.
     */
    public final void preloadNativeAd(final String placementId) {
        final NativeAd nativeAd = new NativeAd(this.context, placementId);
        nativeAd.setAdListener(new AdListener() {
            public final void onError(Ad ad, AdError adError) {
                AdUtils.logDebug("AdHub", "FacebookAdNetwork native ad preload fail");
            }

            public final void onAdLoaded(Ad ad) {
                // Added only after a successful load, so the cache never holds an unloaded ad.
                nativeAds.put(placementId, nativeAd);
            }

            public final void onAdClicked(Ad ad) {
            }

            public final void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    @Override
    public final void showNative(final View view, final ViewGroup viewGroup, final RequestParameter requestParameter, final Callback callback) {
        // Native requests (type 0) have no configured default id, so without a placement id in the
        // request they go straight down the chain.
        final String placementId = parsePlacementId(requestParameter, 0);
        if (placementId == null) {
            if (nextAdapter != null) {
                nextAdapter.showNative(view, viewGroup, requestParameter, callback);
            } else if (callback != null) {
                callback.onLoadError();
            }
            return;
        }
        // Cache hit: the ad is shown at once with no network wait.
        NativeAd nativeAd = this.nativeAds.get(placementId);
        if (nativeAd != null) {
            fillNativeAdView(nativeAd, view, viewGroup);
            // Here requestParameter.placementId equals placementId, because a null id already
            // returned above.
            this.nativeAds.remove(requestParameter.placementId);
            // The used ad was removed from the cache, so a fresh one is requested for the next
            // call.
            preloadNativeAd(placementId);
            if (callback != null) {
                callback.onAdLoaded(view);
            }
            return;
        }
        // Cache miss: this ad is loaded just for this view and is not cached; only the follow-up
        // preload is.
        final NativeAd newNativeAd = new NativeAd(this.context, placementId);
        newNativeAd.setAdListener(new AdListener() {
            public final void onError(Ad ad, AdError adError) {
                Log.d(FacebookAdapter.TAG, adError.getErrorMessage());
                // A failure passes the original view, container and callback on, so the next
                // network fills the same slot.
                if (nextAdapter != null) {
                    nextAdapter.showNative(view, viewGroup, requestParameter, callback);
                } else if (callback != null) {
                    callback.onLoadError();
                }
            }

            public final void onAdLoaded(Ad ad) {
                AdUtils.logDebug("AdHub", "FacebookAdNetwork native ad load success");
                // The fill and the callback happen only after load, so the view is empty until
                // then.
                FacebookAdapter.this.fillNativeAdView(newNativeAd, view, viewGroup);
                FacebookAdapter.this.preloadNativeAd(placementId);
                if (callback != null) {
                    callback.onAdLoaded(view);
                }
            }

            public final void onAdClicked(Ad ad) {
            }

            public final void onLoggingImpression(Ad ad) {
            }
        });
        newNativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    @Override
    public final void loadInterstitial(final RequestParameter requestParameter, final AdAdapterListener adAdapterListener) {
        // Interstitials (type 1) fall back to the id configured on AdHub when the request has
        // none.
        String placementId = parsePlacementId(requestParameter, 1);
        if (placementId == null) {
            if (nextAdapter != null) {
                nextAdapter.loadInterstitial(requestParameter, adAdapterListener);
            } else if (adAdapterListener != null) {
                adAdapterListener.onError();
            }
            return;
        }
        // A new SDK ad is created for each request; interstitials are not cached.
        final InterstitialAd interstitialAd = new InterstitialAd(this.context, placementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            public final void onAdLoaded(Ad ad) {
                AdUtils.logDebug("AdHub", "FacebookAdNetwork interstitial ad load success");
                if (adAdapterListener != null) {
                    // The wrapper is built only for a non-null listener; without one the loaded ad
                    // is never handed out.
                    FacebookInterstitialAd facebookInterstitialAd = new FacebookInterstitialAd(interstitialAd);
                    adAdapterListener.onLoaded(facebookInterstitialAd);
                }
            }

            public final void onError(Ad ad, AdError adError) {
                AdUtils.logDebug("AdHub", "FacebookAdNetwork interstitial ad load fail, error msg: " + adError.getErrorMessage());
                if (nextAdapter != null) {
                    // The same listener is forwarded, so it receives onLoaded or onError from
                    // whichever network ends the chain.
                    nextAdapter.loadInterstitial(requestParameter, adAdapterListener);
                } else if (adAdapterListener != null) {
                    adAdapterListener.onError();
                }
            }

            public final void onInterstitialDismissed(Ad ad) {
                AdUtils.logDebug("AdHub", "FacebookAdNetwork interstitial ad close");
                if (adAdapterListener != null) {
                    // Dismissal is reported as onClose, letting the caller react once the
                    // full-screen ad is gone.
                    adAdapterListener.onClose();
                }
            }

            public final void onInterstitialDisplayed(Ad ad) {
            }

            public final void onAdClicked(Ad ad) {
            }

            public final void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    public final void loadRewardVideo(RequestParameter requestParameter, RewardVideoAdAdapterListener rewardVideoAdAdapterListener) {
        AdUtils.logDebug("AdHub", "FacebookAdNetwork not support reward video ad");
        if (nextAdapter != null) {
            nextAdapter.loadRewardVideo(requestParameter, rewardVideoAdAdapterListener);
        } else if (rewardVideoAdAdapterListener != null) {
            rewardVideoAdAdapterListener.onError();
        }
    }

    @Override
    public final String getName() {
        return "Facebook";
    }

    // Type 1 (interstitial) falls back to the configured Facebook interstitial id.
    private static String parsePlacementId(RequestParameter requestParameter, int adType) {
        String placementId = null;
        // A placement id in the request wins for every ad type; the configured default is used
        // only when it is missing.
        if (requestParameter == null || requestParameter.placementId == null) {
            switch (adType) {
                case 1:
                    placementId = AdHub.getBuildedInstance().getFbInterstitialId();
                    break;
                default:
                    break;
            }
        } else {
            placementId = requestParameter.placementId;
        }
        AdUtils.logDebug("AdHub", "parsed placement id is: " + placementId);
        return placementId;
    }

    /**
     * Puts the ad view into the container and binds the ad's fields. Each optional child is
     * skipped when the layout lacks it, and only the call-to-action view is registered for clicks.
     */
    private void fillNativeAdView(NativeAd nativeAd, View view, ViewGroup viewGroup) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Android refuses to add a view that already has a parent, so it is detached first.
        if (parent != null) {
            parent.removeView(view);
        }
        // Clearing the container leaves the ad view as its only child.
        viewGroup.removeAllViews();
        viewGroup.addView(view);
        TextView headlineView = (TextView) view.findViewById(R.id.ad_headline);
        if (headlineView != null) {
            headlineView.setText(nativeAd.getAdTitle());
        }
        TextView bodyView = (TextView) view.findViewById(R.id.ad_body);
        if (bodyView != null) {
            bodyView.setText(nativeAd.getAdBody());
        }
        ImageView iconView = (ImageView) view.findViewById(R.id.ad_icon);
        if (iconView != null) {
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), iconView);
        }
        TextView callToActionView = (TextView) view.findViewById(R.id.ad_call_to_action);
        if (callToActionView != null) {
            callToActionView.setText(nativeAd.getAdCallToAction());
            nativeAd.registerViewForInteraction(callToActionView);
        }
        TextView socialContextView = (TextView) view.findViewById(R.id.ad_social_context);
        if (socialContextView != null) {
            socialContextView.setText(nativeAd.getAdSocialContext());
        }
        MediaView mediaView = (MediaView) view.findViewById(R.id.ad_media_fb);
        if (mediaView != null) {
            mediaView.setNativeAd(nativeAd);
        }
        // Unlike the views above, this container is required: it is used without a null check.
        ViewGroup adChoiceContainer = (ViewGroup) view.findViewById(R.id.ad_choice_container);
        adChoiceContainer.removeAllViews();
        adChoiceContainer.addView(new AdChoicesView(this.context, nativeAd, true));
    }
}
