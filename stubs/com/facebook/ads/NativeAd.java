// Stand-in for the Facebook Audience Network SDK's NativeAd: only the members FacebookAdapter calls; a load answers
// later on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public final class NativeAd implements Ad {
    private static final int ICON_COLOR = 0xFF3B5998;

    private final String placementId;
    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // A placement id of the form <digits>_<digits> fills; any other fails.
    public void loadAd(MediaCacheFlag flag) {
        final boolean fill = placementId != null && placementId.matches("\\d+_\\d+");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onAdLoaded(NativeAd.this);
                } else {
                    listener.onError(NativeAd.this, new AdError("No fill: invalid placement id " + placementId));
                }
            }
        });
    }

    // The texts and icon exist only once the ad has filled.
    public String getAdTitle() {
        return loaded ? "Test ad " + placementId : null;
    }

    public String getAdBody() {
        return loaded ? "Body of test ad " + placementId : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image(ICON_COLOR) : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Install" : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Social context of test ad " + placementId : null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image != null) {
            imageView.setImageDrawable(new ColorDrawable(image.color));
        }
    }

    // A click on the view is reported to the ad's listener as onAdClicked.
    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public enum MediaCacheFlag {
        ALL
    }

    public static final class Image {
        private final int color;

        private Image(int color) {
            this.color = color;
        }
    }
}
