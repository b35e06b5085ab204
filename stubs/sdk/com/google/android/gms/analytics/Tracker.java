// Stand-in for Google Analytics v4's Tracker: keeps the values it is set and the hits it is sent
// in memory, nothing else.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mValues = new HashMap<>();
    private final List<Map<String, String>> mSent = new ArrayList<>();

    public synchronized void set(String key, String value) {
        mValues.put(key, value);
    }

    public String get(String key) {
        return mValues.get(key);
    }

    public void setScreenName(String name) {
        set("&cd", name);
    }

    // Each hit goes with the values set so far; the hit's own values win.
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(mValues);
        sent.putAll(hit);
        mSent.add(sent);
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSent);
    }
}
