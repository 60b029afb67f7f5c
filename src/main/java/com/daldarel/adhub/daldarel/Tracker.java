/*
 * Requests tracking URLs as fire-and-forget GETs on one shared background thread, so requests run
 * one at a time in the order they were sent. Only the response code is read, and then logged.
 */
package com.daldarel.adhub.daldarel;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Requests click and impression tracking URLs in the background.
 */
public final class Tracker {
    private static final String TAG = "Tracker";
    /**
     * One thread for the whole process, so tracking requests never overlap.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private Tracker() {
    }

    /**
     * A failed request is only logged.
     */
    public static void send(Context context, final String url) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // getResponseCode sends the request; the body is never read.
                        Log.d(TAG, "tracked " + url + ": " + connection.getResponseCode());
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "fail to track " + url, e);
                }
            }
        });
    }
}
