package com.daldarel.adhub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import adserver.HouseAdServer;

/**
 * The stand-in ad server, started once for the test JVM with the JVM's HTTP and HTTPS proxies
 * pointed at it and its test key trusted, and a wait that lets background threads and the main
 * looper run.
 */
public final class TestHost {
    private static HouseAdServer server;

    private TestHost() {
    }

    public static synchronized HouseAdServer server() throws Exception {
        if (server == null) {
            server = new HouseAdServer(new File("stubs/adserver"));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
            SSLContext tls = HouseAdServer.tlsContext(new File("target/test-tls.p12"));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.startTls(tls)));
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return server;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
