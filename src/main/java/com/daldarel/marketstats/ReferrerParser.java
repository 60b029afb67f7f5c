package com.daldarel.marketstats;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the values of an install referrer such as "utm_source=a&utm_medium=b&ad_id=7".
 */
public class ReferrerParser {
    private final String referrer;

    public ReferrerParser(String referrer) {
        this.referrer = referrer;
    }

    /**
     * The URL-decoded value of the first parameter with that name, or null when it is absent.
     */
    public String get(String name) {
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
