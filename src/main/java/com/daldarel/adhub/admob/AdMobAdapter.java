/*
 * Serves AdMob native, interstitial and rewarded video ads as one link in a chain of network
 * adapters. When no ad unit can be resolved or a load fails, the same request goes to nextAdapter,
 * and when there is none the caller's error callback runs. Native ads come from a per-unit cache
 * when one is ready and are otherwise loaded on demand; each display drops the unit's cached
 * entries and starts a preload for the next call. Interstitials are loaded fresh on each call,
 * while rewarded video uses one shared SDK instance whose progress is tracked in adState. Every
 * request is built by buildAdRequest, which adds test devices.
 */
package com.daldarel.adhub.admob;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.daldarel.adhub.AdAdapterListener;
import com.daldarel.adhub.AdHub;
import com.daldarel.adhub.Callback;
import com.daldarel.adhub.R;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.RewardVideoAdAdapterListener;
import com.daldarel.adhub.common.AdNetworkAdapter;
import com.daldarel.adhub.common.AdUtils;
import com.daldarel.adhub.util.HashUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdMobAdapter extends AdNetworkAdapter {
    /**
     * Lifecycle values for adState, which tracks only the shared rewarded video instance. NONE is
     * the start, and CLOSED is set after close, completion, leaving the app or a failed load, so a
     * later call can load again.
     */
    private static int STATE_LOADING = 0, STATE_LOADED = 1, STATE_SHOWING = 2, STATE_CLOSED = 3, STATE_NONE = -1;
    private final String deviceId;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Native ads preloaded per ad unit id, filled by preloadNativeAd and read by showNative. Each
     * unit holds at most one ad per format, and a newer preload replaces the older one.
     */
    private Map<String, NativeAppInstallAd> appInstallAds = new HashMap<>();
    private Map<String, NativeContentAd> contentAds = new HashMap<>();
    private int adState = STATE_NONE;

    /**
     * Derives deviceId once: the ANDROID_ID string is hashed with HashUtil.md5Hex and uppercased.
     * When the id is empty or null, deviceId stays null and buildAdRequest skips it.
     */
    public AdMobAdapter(Context context) {
        super(context);
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String admobDeviceId = null;
        if (!TextUtils.isEmpty(androidId)) {
            admobDeviceId = HashUtil.md5Hex(androidId.getBytes()).toUpperCase();
            AdUtils.logDebug("AdHub", "get device id from Settings: " + admobDeviceId);
        } else {
            AdUtils.logDebug("AdHub", "fail to get admob device id from Settings");
        }
        deviceId = admobDeviceId;
    }

    /**
     * Loads one native ad of either format for the unit and stores it in the matching cache. No
     * failure listener is attached, so a failed preload leaves the cache empty and the next
     * showNative loads live instead.
     */
    private void preloadNativeAd(final String adUnitId) {
        new AdLoader.Builder(context, adUnitId).forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                appInstallAds.put(adUnitId, ad);
            }
        }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd ad) {
                contentAds.put(adUnitId, ad);
            }
        }).build().loadAd(buildAdRequest());
    }

    /**
     * Tries a cached content ad first, then a cached app install ad, and only then loads one live.
     * Either way callback.onAdLoaded is called once the view is filled.
     */
    @Override
    public void showNative(final View adView, final ViewGroup container, final RequestParameter parameter, final Callback callback) {
        // Type 0 has no configured default, so this is null unless parameter.adUnit is set, and
        // the request then passes straight down the chain.
        final String adUnitId = getAdUnitId(parameter, 0);
        if (adUnitId == null) {
            if (nextAdapter != null) {
                nextAdapter.showNative(adView, container, parameter, callback);
            } else if (callback != null) {
                callback.onLoadError();
            }
            return;
        }
        // Content ads take priority: if both formats are cached for the unit, the app install ad
        // stays cached until populateContentAd clears both entries.
        NativeContentAd contentAd = contentAds.get(adUnitId);
        if (contentAd != null) {
            populateContentAd(adUnitId, contentAd, adView, container);
            if (callback != null) {
                callback.onAdLoaded(adView);
            }
        } else {
            NativeAppInstallAd appInstallAd = appInstallAds.get(adUnitId);
            if (appInstallAd != null) {
                populateAppInstallAd(adUnitId, appInstallAd, adView, container);
                if (callback != null) {
                    callback.onAdLoaded(adView);
                }
            } else {
                // Neither format is cached, so one ad is loaded live. Whichever format arrives is
                // populated, which also triggers a preload for the next call.
                new AdLoader.Builder(context, adUnitId)
                        .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                            @Override
                            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                                populateAppInstallAd(adUnitId, ad, adView, container);
                                if (callback != null) {
                                    callback.onAdLoaded(adView);
                                }
                            }
                        })
                        .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                            @Override
                            public void onContentAdLoaded(NativeContentAd ad) {
                                populateContentAd(adUnitId, ad, adView, container);
                                if (callback != null) {
                                    callback.onAdLoaded(adView);
                                }
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                if (nextAdapter != null) {
                                    nextAdapter.showNative(adView, container, parameter, callback);
                                } else if (callback != null) {
                                    callback.onLoadError();
                                }
                            }
                        }).build().loadAd(buildAdRequest());
            }
        }
    }

    /**
     * Builds the request for every load in this adapter. The global AdHub test device id is added
     * whenever it is set, and in AdMob test mode the hashed device id and a fixed id are added as
     * well.
     */
    private AdRequest buildAdRequest() {
        AdRequest.Builder request = new AdRequest.Builder();
        if (AdHub.adMobTestDeviceId != null) {
            request.addTestDevice(AdHub.adMobTestDeviceId);
        }
        if (AdHub.getBuildedInstance().isTestAdMob()) {
            if (deviceId != null) {
                request.addTestDevice(deviceId);
            }
            request.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        return request.build();
    }

    /**
     * Wraps the given view in a new {@link com.google.android.gms.ads.formats.NativeContentAdView}
     * placed in the container, fills it with data from the given
     * {@link com.google.android.gms.ads.formats.NativeContentAd} and preloads the next ad for the unit.
     *
     * @param nativeContentAd the object containing the ad's assets
     * @param adView          the layout holding the asset views
     */
    private void populateContentAd(String adUnitId, NativeContentAd nativeContentAd,
                                   View adView, ViewGroup container) {
        NativeContentAdView contentAdView = new NativeContentAdView(context);
        // An Android view can have only one parent, so adView is detached first; adding it to
        // contentAdView while still attached would throw IllegalStateException.
        ViewGroup adParentView = (ViewGroup) adView.getParent();
        if (adParentView != null) {
            adParentView.removeView(adView);
        }
        contentAdView.addView(adView);
        // Clearing the container leaves this ad as its only child, replacing any earlier ad or
        // placeholder.
        container.removeAllViews();
        container.addView(contentAdView);
        // Each asset view is optional in the caller's layout: a missing id returns null, and that
        // asset is neither registered nor filled.
        TextView headlineView = (TextView) contentAdView.findViewById(R.id.ad_headline);
        if (headlineView != null) {
            contentAdView.setHeadlineView(headlineView);
            headlineView.setText(nativeContentAd.getHeadline());
        }
        TextView bodyView = (TextView) contentAdView.findViewById(R.id.ad_body);
        if (bodyView != null) {
            contentAdView.setBodyView(bodyView);
            bodyView.setText(nativeContentAd.getBody());
        }

        ImageView imageView = (ImageView) contentAdView.findViewById(R.id.ad_image);
        if (imageView != null) {
            contentAdView.setImageView(imageView);
            List<NativeAd.Image> images = nativeContentAd.getImages();
            // Only the first image is shown. With an empty list, the image view keeps whatever
            // drawable it already had.
            if (images.size() > 0) {
                imageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        ImageView logoView = (ImageView) contentAdView.findViewById(R.id.ad_icon);
        if (logoView != null) {
            contentAdView.setLogoView(logoView);
            // The logo is optional in a content ad.
            if (nativeContentAd.getLogo() != null) {
                logoView.setImageDrawable(nativeContentAd.getLogo().getDrawable());
            }
        }
        TextView callToActionView = (TextView) contentAdView.findViewById(R.id.ad_call_to_action);
        if (callToActionView != null) {
            contentAdView.setCallToActionView(callToActionView);
            callToActionView.setText(nativeContentAd.getCallToAction());
        }

        TextView advertiserView = (TextView) contentAdView.findViewById(R.id.ad_social_context);
        if (advertiserView != null) {
            contentAdView.setAdvertiserView(advertiserView);
            advertiserView.setText(nativeContentAd.getAdvertiser());
        }
        // Registers the ad with its view, after the asset views, so clicks and impressions count.
        contentAdView.setNativeAd(nativeContentAd);
        // The shown ad is used up whether it came from the cache or a live load. Both entries for
        // the unit are dropped, including an unused ad of the other format, and one fresh ad is
        // requested.
        contentAds.remove(adUnitId);
        appInstallAds.remove(adUnitId);
        preloadNativeAd(adUnitId);
    }

    /**
     * Wraps the given view in a new {@link com.google.android.gms.ads.formats.NativeAppInstallAdView}
     * placed in the container, fills it with data from the given {@link NativeAppInstallAd}
     * and preloads the next ad for the unit.
     *
     * @param nativeAppInstallAd the object containing the ad's assets
     * @param adView             the layout holding the asset views
     */
    private void populateAppInstallAd(String adUnitId, NativeAppInstallAd nativeAppInstallAd,
                                      View adView, ViewGroup container) {
        // Follows the same steps as populateContentAd, wrapping adView in an app install ad view
        // and attaching it to the emptied container.
        NativeAppInstallAdView appInstallAdView = new NativeAppInstallAdView(context);
        ViewGroup adParentView = (ViewGroup) adView.getParent();
        if (adParentView != null) {
            adParentView.removeView(adView);
        }
        appInstallAdView.addView(adView);
        container.removeAllViews();
        container.addView(appInstallAdView);
        TextView headlineView = (TextView) appInstallAdView.findViewById(R.id.ad_headline);
        if (headlineView != null) {
            appInstallAdView.setHeadlineView(headlineView);
            headlineView.setText(nativeAppInstallAd.getHeadline());
        }

        TextView bodyView = (TextView) appInstallAdView.findViewById(R.id.ad_body);
        if (bodyView != null) {
            appInstallAdView.setBodyView(bodyView);
            bodyView.setText(nativeAppInstallAd.getBody());
        }

        // The ad_icon id serves as the icon view here, while in populateContentAd it is the logo
        // view.
        ImageView logoView = (ImageView) appInstallAdView.findViewById(R.id.ad_icon);
        if (logoView != null) {
            appInstallAdView.setIconView(logoView);
            logoView.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
        }

        TextView callToActionView = (TextView) appInstallAdView.findViewById(R.id.ad_call_to_action);

        if (callToActionView != null) {
            appInstallAdView.setCallToActionView(callToActionView);
            callToActionView.setText(nativeAppInstallAd.getCallToAction());
        }

        // The ad_social_context id is reused: it shows the store name here and the advertiser in
        // content ads.
        TextView storeView = (TextView) appInstallAdView.findViewById(R.id.ad_social_context);
        if (storeView != null) {
            appInstallAdView.setStoreView(storeView);
            storeView.setText(nativeAppInstallAd.getStore());
        }

        // The media view is only registered with the ad view; no content is set on it in this
        // method.
        MediaView mediaView = (MediaView) appInstallAdView.findViewById(R.id.ad_media_admob);
        if (mediaView != null) {
            appInstallAdView.setMediaView(mediaView);
        }
        // Registering the ad comes after all asset views are set, as in populateContentAd, and the
        // same cache reset and preload follow.
        appInstallAdView.setNativeAd(nativeAppInstallAd);
        contentAds.remove(adUnitId);
        appInstallAds.remove(adUnitId);
        preloadNativeAd(adUnitId);

    }

    @Override
    public void loadInterstitial(final RequestParameter parameter, final AdAdapterListener listener) {
        // Type 1 falls back to the interstitial id configured in AdHub when the parameter gives
        // none.
        final String adUnitId = getAdUnitId(parameter, 1);
        if (adUnitId == null) {
            if (nextAdapter != null) {
                nextAdapter.loadInterstitial(parameter, listener);
            } else if (listener != null) {
                listener.onError();
            }
            return;
        }
        // A new InterstitialAd is created on each call, so loads from separate calls do not share
        // state.
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AdUtils.logDebug("AdHub", "AdMobNetwork interstitial ad load fail,error code : " + errorCode);
                // On failure the same parameter and listener go to the next adapter. The listener
                // sees onError only when this is the last adapter.
                if (nextAdapter != null) {
                    nextAdapter.loadInterstitial(parameter, listener);
                } else if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                AdUtils.logDebug("AdHub", "AdMobNetwork interstitial ad load success");
                if (listener != null) {
                    // The loaded ad is wrapped so the caller can check and show it later through
                    // AdAdapter; nothing is shown here.
                    InterstitialAdapter adapter = new InterstitialAdapter(interstitialAd);
                    listener.onLoaded(adapter);
                }
            }
        });
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(buildAdRequest());
    }

    @Override
    public void loadRewardVideo(final RequestParameter parameter, final RewardVideoAdAdapterListener listener) {
        // Type 2 falls back to the rewarded video id configured in AdHub when the parameter gives
        // none.
        final String adUnitId = getAdUnitId(parameter, 2);
        if (adUnitId == null) {
            if (nextAdapter != null) {
                nextAdapter.loadRewardVideo(parameter, listener);
            } else if (listener != null) {
                listener.onError();
            }
            return;
        }
        if (rewardedVideoAd == null) {
            // The SDK instance is fetched once and then reused by every later call, which is why
            // adState guards it.
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        }
        // The shared instance can run only one load or display at a time, so this call fails at
        // once without trying the next adapter.
        if (adState == STATE_LOADING || adState == STATE_SHOWING) {
            AdUtils.logDebug("AdHub", "AdMobNetwork: The reward video is loading or is showing, can not reload");
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        // A video loaded by an earlier call is handed over right away; the check further down then
        // stops it from being loaded again.
        if (adState == STATE_LOADED) {
            if (listener != null) {
                RewardVideoAdapter adapter = new RewardVideoAdapter(rewardedVideoAd);
                listener.onLoaded(adapter);
            }
        }
        // The listener is replaced on every call, so all later events for the shared instance go
        // to the most recent caller's listener.
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                adState = STATE_LOADED;
                AdUtils.logDebug("AdHub", "AdMobNetwork  reward video ad load success");
                if (listener != null) {
                    RewardVideoAdapter adapter = new RewardVideoAdapter(rewardedVideoAd);
                    listener.onLoaded(adapter);
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                adState = STATE_SHOWING;
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                adState = STATE_CLOSED;
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                if (listener != null) {
                    listener.onReward();
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                adState = STATE_CLOSED;
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // CLOSED rather than NONE, so the next call is allowed to load. The request then
                // goes to the next adapter, or the listener gets onError.
                adState = STATE_CLOSED;
                AdUtils.logDebug("AdHub", "AdMobNetwork fail to load reward video ad,error code: " + errorCode);
                if (nextAdapter != null) {
                    nextAdapter.loadRewardVideo(parameter, listener);
                } else if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
                adState = STATE_CLOSED;
            }
        });
        // A loaded video now reports to the new listener; it is not loaded again.
        if (adState == STATE_LOADED) {
            return;
        }
        // LOADING is set before loadAd, so any call made before the load result arrives is refused
        // by the check above.
        adState = STATE_LOADING;
        rewardedVideoAd.loadAd(adUnitId, buildAdRequest());
    }

    @Override
    public String getName() {
        return "AdMob";
    }

    // adType: 0 native, 1 interstitial, 2 reward video
    private static String getAdUnitId(final RequestParameter parameter, int adType) {
        // An explicit parameter.adUnit always wins. For example, a null parameter with adType 1
        // yields getInterstitialId(), while adType 0 or any other unknown type yields null.
        String adUnit = null;
        if (parameter != null && parameter.adUnit != null) {
            adUnit = parameter.adUnit;
        } else {
            switch (adType) {
                case 1:
                    adUnit = AdHub.getBuildedInstance().getInterstitialId();
                    break;
                case 2:
                    adUnit = AdHub.getBuildedInstance().getRewardVideoId();
                    break;
                default:
                    break;
            }
        }
        AdUtils.logDebug("AdHub", "type: " + adType + ",parsed admod adUnit is: " + adUnit);
        return adUnit;
    }
}
