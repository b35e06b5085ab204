// Stand-in for Google Analytics v4's Tracker: there is no analytics server here, so what it is set
// and sent goes nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void set(String key, String value) {
    }

    public void setScreenName(String name) {
    }

    public void send(Map<String, String> hit) {
    }
}
