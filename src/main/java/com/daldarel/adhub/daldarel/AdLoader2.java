/*
 * Loads one house ad for an ad unit. It reads the unit's JSON from the ad server on a new thread,
 * downloads video_url into cache/house_video, and posts the result or an error message to the main
 * looper. The loading flag is set on the calling thread and cleared only when that posted answer
 * runs, so each instance runs one load at a time. IO and JSON failures, and a reply without an id,
 * all end in onAdLoadFailed with a message that names the unit.
 */
package com.daldarel.adhub.daldarel;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.daldarel.adhub.common.AdUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one house ad of an ad unit from the ad server and downloads its video into the cache
 * folder. Answers on the main thread.
 */
public class AdLoader2 {
    /**
     * fetch appends "ad?unit=" and the encoded unit to this base.
     */
    static final String AD_SERVER = "http://adx.conversion-host.example/apidomain/";

    private final Context context;
    private final String adUnit;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the start of a load until its answer runs on the main thread; volatile because the
     * flag is read and written on different threads.
     */
    private volatile boolean loading;

    public interface AdLoadListener {
        void onAdLoaded(Ad ad);

        void onAdLoadFailed(String error);
    }

    public AdLoader2(Context context, String adUnit) {
        this.context = context.getApplicationContext();
        this.adUnit = adUnit;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * A call made while a load is under way is dropped; that load answers only its own listener.
     */
    public void load(final AdLoadListener listener) {
        // A dropped call gets no callback at all.
        if (loading) {
            return;
        }
        // Even the offline failure is posted, so the listener is never called from inside load
        // itself.
        if (!AdUtils.isNetworkConnected()) {
            answer(listener, null, "no network");
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Ad ad = null;
                String error = null;
                try {
                    ad = fetch();
                } catch (IOException e) {
                    error = "fail to load ad of " + adUnit + ": " + e.getMessage();
                } catch (JSONException e) {
                    error = "unreadable ad of " + adUnit + ": " + e.getMessage();
                }
                // fetch returns null when the reply has no id; that becomes its own message.
                if (ad == null && error == null) {
                    error = "no ad for unit " + adUnit;
                }
                answer(listener, ad, error);
            }
        }, "AdLoader2").start();
    }

    private void answer(final AdLoadListener listener, final Ad ad, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the listener runs, so a listener may start a new load from its
                // callback.
                loading = false;
                if (ad != null) {
                    listener.onAdLoaded(ad);
                } else {
                    listener.onAdLoadFailed(error);
                }
            }
        });
    }

    // Null when the server has no ad for the unit.
    private Ad fetch() throws IOException, JSONException {
        String url = AD_SERVER + "ad?unit=" + Uri.encode(adUnit);
        // The whole reply is read into memory and decoded as UTF-8.
        JSONObject json = new JSONObject(new String(get(url, null), "UTF-8"));
        if (!json.has("id")) {
            return null;
        }
        Ad ad = new Ad();
        ad.id = json.getInt("id");
        // optInt gives 0 when "screen" is missing, which plays in landscape; optString gives ""
        // for missing texts.
        ad.screen = json.optInt("screen");
        ad.ad_title = json.optString("ad_title");
        ad.ad_descr = json.optString("ad_descr");
        ad.ad_img_icon = json.optString("ad_img_icon");
        ad.ad_click_url = json.optString("ad_click_url");
        ad.ad_click_track_url = json.optString("ad_click_track_url");
        ad.ad_impression_track_url = json.optString("ad_impression_track_url");
        File dir = new File(context.getCacheDir(), "house_video");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // A unique name for each download, for example ad_8_ followed by random digits and .mp4,
        // so two loads of the same ad never share a file.
        File video = File.createTempFile("ad_" + ad.id + "_", ".mp4", dir);
        OutputStream out = new FileOutputStream(video);
        try {
            get(json.getString("video_url"), out);
        } catch (IOException e) {
            // A failed download deletes the partial file before the error goes up; the finally
            // closes the stream either way.
            video.delete();
            throw e;
        } finally {
            AdUtils.closeQuietly(out);
        }
        // The path is set only after the video is fully written.
        ad.videoPath = video.getAbsolutePath();
        return ad;
    }

    // Copies the body to out, or returns it when out is null.
    private static byte[] get(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 ends in an IOException that names the code and the URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            in = connection.getInputStream();
            // With no stream given, the body is collected in memory and returned; otherwise it is
            // copied in 8 KB chunks and null is returned.
            OutputStream target = out != null ? out : new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
            return out != null ? null : ((ByteArrayOutputStream) target).toByteArray();
        } finally {
            AdUtils.closeQuietly(in);
            // Runs even on error, after the input stream is closed.
            connection.disconnect();
        }
    }
}
