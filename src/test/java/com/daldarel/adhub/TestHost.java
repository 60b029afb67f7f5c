package com.daldarel.adhub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import adserver.HouseAdServer;

/**
 * The stand-in ad server, started once for the test JVM with the JVM's HTTP proxy pointed at it,
 * and a wait that lets background threads and the main looper run.
 */
public final class TestHost {
    private static HouseAdServer server;

    private TestHost() {
    }

    public static synchronized HouseAdServer server() throws IOException {
        if (server == null) {
            server = new HouseAdServer(new File("stubs/adserver"));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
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
