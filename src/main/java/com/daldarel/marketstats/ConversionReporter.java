/*
 * Reports an event to its server on one shared background thread. The event's non-null values are
 * URL-encoded as UTF-8 into a form, which is sent as a POST body or appended to the server address
 * as a query string. Failures are logged, never thrown to the caller.
 */
package com.daldarel.marketstats;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends events to their conversion server in the background.
 */
public final class ConversionReporter {
    private static final String TAG = ConversionReporter.class.getSimpleName();
    /**
     * One thread for the whole process, so reports are sent one at a time, in the order they were
     * made.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private ConversionReporter() {
    }

    /**
     * Values put as null are left out. A failure is only logged.
     */
    public static void report(final Event event) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send(event);
                } catch (IOException e) {
                    Log.w(TAG, "fail to report conversion to " + event.server, e);
                }
            }
        });
    }

    private static void send(Event event) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : event.values.entrySet()) {
            if (entry.getValue() != null) {
                // Entries are joined with "&" in the map's iteration order; for example a="x y"
                // and b=null give "a=x+y", since URLEncoder writes a space as "+".
                form.append(form.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        // For a GET, the form becomes the query string after "?".
        String url = event.post ? event.server : event.server + "?" + form;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (event.post) {
                connection.setDoOutput(true);
                // The form content type tells the server how to read the POST body.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(form.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // Reading the response code completes the exchange; the body is not read.
            Log.d(TAG, "conversion reported: " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }
}
