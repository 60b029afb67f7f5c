/*
 * Routes ad requests to the first adapter of a loading order and holds static helpers that all
 * read one application context. The instance methods check that the hub is open and an adapter
 * list exists, then call only element 0; any fallback after that runs through each adapter's
 * nextAdapter link. The static helpers need init to run before them, because getContext throws
 * otherwise.
 */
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

public class AdUtils {
    /**
     * Gates logDebug; it starts false, so nothing is logged until it is set.
     */
    public static boolean debug;
    @SuppressLint({"StaticFieldLeak"})
    private static Context sContext;
    /**
     * Null until setLoadingOrder runs. Only index 0 is called here; the list itself does not link
     * adapters, so later entries are reached only through nextAdapter.
     */
    private List<AdNetworkAdapter> adapters;
    private AdHub adHub;

    public AdUtils(AdHub adHub) {
        this.adHub = adHub;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list change dispatch. A null list
     * throws in the loop. For one Facebook adapter the log reads "loading order: Facebook," with a
     * trailing comma.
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

    /**
     * When canLoadAd fails, the callback is never invoked, and the same holds for the two load
     * methods below.
     */
    public final void showNative(View view, ViewGroup viewGroup, RequestParameter requestParameter, Callback callback) {
        if (canLoadAd()) {
            this.adapters.get(0).showNative(view, viewGroup, requestParameter, callback);
        }
    }

    public final void loadInterstitial(RequestParameter requestParameter, AdAdapterListener adAdapterListener) {
        if (canLoadAd()) {
            this.adapters.get(0).loadInterstitial(requestParameter, adAdapterListener);
        }
    }

    public final void loadRewardVideo(RequestParameter requestParameter, RewardVideoAdAdapterListener rewardVideoAdAdapterListener) {
        if (canLoadAd()) {
            this.adapters.get(0).loadRewardVideo(requestParameter, rewardVideoAdAdapterListener);
        }
    }

    /**
     * A closed hub is checked first, so it blocks requests even when adapters are present.
     */
    private boolean canLoadAd() {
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

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    // 2% of the volume, clamped between 5 MB and 50 MB.
    public static long getDiskCacheSize(File file) {
        long size;
        try {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            // The product is taken as long to avoid int overflow: 1,000,000 blocks × 4096 bytes /
            // 50 = 81,920,000, which the clamp lowers to 52,428,800.
            size = (((long) statFs.getBlockCount()) * ((long) statFs.getBlockSize())) / 50;
        } catch (IllegalArgumentException e) {
            // StatFs rejects paths it cannot stat; the minimum size is used then.
            size = 5242880;
        }
        return Math.max(Math.min(size, 52428800), 5242880);
    }

    /**
     * Null entries are skipped, and an IOException is printed but does not stop the loop, so each
     * later closeable is still closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logDebug(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Appends ad id and package to the existing referrer value: for query id=5&referrer=abc with
     * adId 7 and package p, referrer becomes abc&ad_id=7&from_package=p. That is written back as
     * one encoded value, while other parameters keep their order and values. A repeated name keeps
     * only its first value.
     */
    public static String buildReferrerUrl(String url, int adId, String packageName) {
        Uri uri = Uri.parse(url);
        String referrer = uri.getQueryParameter("referrer") + "&ad_id=" + adId + "&from_package=" + packageName;
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        Uri.Builder builder = uri.buildUpon();
        builder.clearQuery();
        for (String name : queryParameterNames) {
            builder.appendQueryParameter(name, name.equals("referrer") ? referrer : uri.getQueryParameter(name));
        }
        return builder.build().toString();
    }

    public static int getScreenWidth() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, so 5
     * px.
     */
    public static int dp2px(float dp) {
        return (int) ((dp * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int px2dp(float px) {
        return (int) ((px / getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Every static helper that touches the system goes through here, so all of them throw until
     * init has run.
     */
    public static Context getContext() {
        if (sContext != null) {
            return sContext;
        }
        throw new NullPointerException("u should init first");
    }
}
