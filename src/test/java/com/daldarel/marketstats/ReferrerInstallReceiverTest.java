/*
 * Sends install referrer broadcasts to the app and checks, through the HouseAdServer's conversion
 * records, which referrers are reported; it also checks ReferrerParser's decoding directly.
 */
package com.daldarel.marketstats;

import static com.daldarel.adhub.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.daldarel.adhub.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.Map;

import adserver.HouseAdServer;

// The report goes over HTTPS through the JDK's own TLS, which the Conscrypt provider would replace.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ReferrerInstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportsTheInstallToTheConversionServer() throws Exception {
        final HouseAdServer server = TestHost.server();
        // The server is shared by the JVM, so only conversions after this count belong to this
        // test.
        final int before = server.conversions().size();
        // Neither of these is reported.
        install("");
        install("utm_medium=m&ad_id=7");
        install("utm_source=s&utm_medium=m&ad_id=7");
        // The wait ends at the first report; the extra 100 ms lets any late second report arrive,
        // so exactly one is proven.
        waitFor(() -> server.conversions().size() > before);
        Thread.sleep(100);
        assertEquals(before + 1, server.conversions().size());
        Map<String, String> conversion = server.conversions().get(before);
        assertEquals("{utm_source=s, utm_medium=m, ad_id=7}", conversion.toString());
    }

    @Test
    public void parserDecodesValuesAndMissesAbsentNames() {
        // %20 and + both decode to a space, and %26 becomes an & inside the value instead of
        // splitting it; "empty=" gives "" and an absent name gives null.
        ReferrerParser parser = new ReferrerParser("utm_source=a%20b%26c&utm_medium=x+y&empty=");
        assertEquals("a b&c", parser.get("utm_source"));
        assertEquals("x y", parser.get("utm_medium"));
        assertEquals("", parser.get("empty"));
        assertNull(parser.get("ad_id"));
    }

    private void install(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }
}
