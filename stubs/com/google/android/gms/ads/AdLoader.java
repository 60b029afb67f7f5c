// Stand-in for the AdMob SDK's AdLoader: only the members AdMobAdapter calls; a load answers later on the main looper,
// filling content and app-install ads by turns.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;
import java.util.List;

public final class AdLoader {
    private static final int ICON_COLOR = 0xFF3366CC;
    private static final int IMAGE_COLOR = 0xFFFF9900;
    // Shared by all loaders: even fills give a content ad, odd fills an app-install ad.
    private static int fillCount;

    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        appInstallListener = builder.appInstallListener;
        contentListener = builder.contentListener;
        adListener = builder.adListener;
    }

    // An id of the form ca-app-pub-<digits>/<digits> fills; any other fails.
    public void loadAd(AdRequest request) {
        // The request argument is ignored and fill is decided from the form of the id alone, with
        // no network request, unlike the SDK's loader, which asks Google's ad servers for an ad.
        final boolean fill = adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
        boolean contentTurn = false;
        if (fill) {
            contentTurn = fillCount++ % 2 == 0;
        }
        // When only one format has a listener, that format is delivered whatever the turn.
        final boolean content = contentListener != null && (contentTurn || appInstallListener == null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!fill) {
                    if (adListener != null) {
                        // Every failure is reported as ERROR_CODE_INVALID_REQUEST, where the SDK
                        // also reports other codes such as no fill or network errors.
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                } else if (content) {
                    contentListener.onContentAdLoaded(newContentAd(adUnitId));
                } else if (appInstallListener != null) {
                    appInstallListener.onAppInstallAdLoaded(newAppInstallAd(adUnitId));
                }
            }
        });
    }

    /**
     * Images are plain colour drawables made anew on each call, where the SDK's images come from
     * the downloaded ad.
     */
    private static NativeAd.Image image(final int color) {
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(color);
            }
        };
    }

    private static NativeContentAd newContentAd(final String id) {
        return new NativeContentAd() {
            @Override
            public String getHeadline() {
                return "Test ad " + id;
            }

            @Override
            public String getBody() {
                return "Body of test ad " + id;
            }

            @Override
            public List<NativeAd.Image> getImages() {
                return Collections.singletonList(image(IMAGE_COLOR));
            }

            // A unit whose id ends in /0 serves content ads without a logo, as an advertiser may leave it out.
            @Override
            public NativeAd.Image getLogo() {
                return id.endsWith("/0") ? null : image(ICON_COLOR);
            }

            @Override
            public String getCallToAction() {
                return "Install";
            }

            @Override
            public String getAdvertiser() {
                return "Advertiser of test ad " + id;
            }
        };
    }

    private static NativeAppInstallAd newAppInstallAd(final String id) {
        return new NativeAppInstallAd() {
            @Override
            public String getHeadline() {
                return "Test ad " + id;
            }

            @Override
            public String getBody() {
                return "Body of test ad " + id;
            }

            @Override
            public NativeAd.Image getIcon() {
                return image(ICON_COLOR);
            }

            @Override
            public String getCallToAction() {
                return "Install";
            }

            @Override
            public String getStore() {
                return "Store of test ad " + id;
            }
        };
    }

    public static final class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
