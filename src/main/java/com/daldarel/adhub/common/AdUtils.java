package com.daldarel.adhub.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.daldarel.adhub.AdAdapterListener;
import com.daldarel.adhub.AdHub;
import com.daldarel.adhub.Callback;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.RewardVideoAdAdapterListener;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Entry point that routes each request to the head of the adapter list. It also holds static
 * helpers that need init() first.
 */
public class AdUtils {
    public static boolean debug;
    @SuppressLint({"StaticFieldLeak"})
    private static Context sContext;
    private List<AdNetworkAdapter> adapters;
    private AdHub adHub;

    public AdUtils(AdHub adHub) {
        this.adHub = adHub;
    }

    /**
     * Only the first adapter is called directly. The others are reached through each adapter's
     * nextAdapter, which this method does not link. The log line ends with a comma, e.g.
     * "Facebook,X,".
     */
    public final void setLoadingOrder(List<AdNetworkAdapter> list) {
        this.adapters = list;
        StringBuilder sb = new StringBuilder();
        for (AdNetworkAdapter adapter : list) {
            sb.append(adapter.getName());
            sb.append(",");
        }
        logDebug("AdHub", "loading order: " + sb.toString());
    }

    public final void showNative(View view, ViewGroup viewGroup, RequestParameter requestParameter, Callback callback) {
        // When this is false, no callback or listener is invoked at all.
        if (canLoadAd()) {
            ((AdNetworkAdapter) this.adapters.get(0)).showNative(view, viewGroup, requestParameter, callback);
        }
    }

    public final void loadInterstitial(RequestParameter requestParameter, AdAdapterListener adAdapterListener) {
        if (canLoadAd()) {
            ((AdNetworkAdapter) this.adapters.get(0)).loadInterstitial(requestParameter, adAdapterListener);
        }
    }

    public final void loadRewardVideo(RequestParameter requestParameter, RewardVideoAdAdapterListener rewardVideoAdAdapterListener) {
        if (canLoadAd()) {
            ((AdNetworkAdapter) this.adapters.get(0)).loadRewardVideo(requestParameter, rewardVideoAdAdapterListener);
        }
    }

    private boolean canLoadAd() {
        // A closed hub blocks requests even when adapters are configured.
        if (this.adHub.isClose()) {
            logDebug("AdHub", "AdHub is closed");
            return false;
        } else if (this.adapters != null && this.adapters.size() > 0) {
            return true;
        } else {
            logDebug("AdHub", "participated networks is empty");
            return false;
        }
    }

    public static String getPackageName2() {
        return getContext().getPackageName();
    }

    // 2% of the volume, clamped between 5 MB and 50 MB.
    public static long getDiskCacheSize(File file) {
        long j;
        try {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            j = (((long) statFs.getBlockCount()) * ((long) statFs.getBlockSize())) / 50;
        } catch (IllegalArgumentException unused) {
            j = 5242880;
        }
        return Math.max(Math.min(j, 52428800), 5242880);
    }

    /**
     * Null entries are skipped. An IOException on one does not stop the rest from being closed.
     */
    public static void closeQuietly(Closeable... closeableArr) {
        for (Closeable closeable : closeableArr) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logDebug(String str, String str2) {
        if (debug) {
            Log.d(str, str2);
        }
    }

    public static boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getContext().getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Appends ad_id and from_package to the existing referrer value, e.g. "a=b" becomes
     * "a=b&ad_id=7&from_package=p". The whole value is then encoded as a single parameter. A URL
     * without referrer is rebuilt unchanged. Repeated parameter names keep only their first value.
     */
    public static String buildReferrerUrl(String str, int i, String str2) {
        Uri parse = Uri.parse(str);
        String str3 = parse.getQueryParameter("referrer") + "&ad_id=" + i + "&from_package=" + str2;
        Set<String> queryParameterNames = parse.getQueryParameterNames();
        Uri.Builder buildUpon = parse.buildUpon();
        buildUpon.clearQuery();
        for (String next : queryParameterNames) {
            buildUpon.appendQueryParameter(next, next.equals("referrer") ? str3 : parse.getQueryParameter(next));
        }
        return buildUpon.build().toString();
    }

    public static int getScreenWidth() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int dp2px(float f) {
        // Adding 0.5 rounds positive values to the nearest pixel, e.g. 10 dp at density 2.75 gives
        // 27.5, which becomes 28.
        return (int) ((f * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int px2dp(float f) {
        return (int) ((f / getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static void init(Context context) {
        // Storing the application context means no Activity is held by the static field.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        if (sContext != null) {
            return sContext;
        }
        // Every helper that calls getContext() throws until init() has run.
        throw new NullPointerException("u should init first");
    }
}
