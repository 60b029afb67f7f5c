// Stand-in for the AdMob SDK's NativeAd: only the nested Image type AdMobAdapter uses.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
