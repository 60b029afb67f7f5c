package com.daldarel.marketstats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values for the conversion server, sent as a POST form when post is true, else as a GET
 * query.
 */
public class Event {
    final String server;
    final boolean post;
    final Map<String, String> values = new LinkedHashMap<>();

    public Event(String server, boolean post) {
        this.server = server;
        this.post = post;
    }

    public void put(String name, String value) {
        values.put(name, value);
    }

    public String get(String name) {
        return values.get(name);
    }
}
