package com.daldarel.adhub.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.daldarel.adhub.common.AdUtils;
import com.daldarel.adhub.daldarel.Ad;
import com.squareup.picasso.Picasso;

public final class Util {
    // Image loader for the application context; AdUtils.init must have run first.
    public static final Picasso picasso = Picasso.with(AdUtils.getContext());

    private Util() {
    }

    /**
     * Opens the URL with whatever handles it. The context may be the application's, so the
     * activity starts in a new task.
     */
    public static void disposeUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("AdHub", "nothing opens " + url, e);
        }
    }

    /**
     * Opens the ad's click URL with the referrer parameters that credit the install to this ad.
     */
    public static void disposeAdClick(Context context, Ad ad) {
        disposeUrl(context, AdUtils.buildReferrerUrl(ad.ad_click_url, ad.id, AdUtils.getPackageName()));
    }

    /**
     * Makes the view the container's only child, detaching it from any earlier parent.
     */
    public static void addAdViewToContainer(View view, ViewGroup container) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        container.removeAllViews();
        container.addView(view);
    }
}
