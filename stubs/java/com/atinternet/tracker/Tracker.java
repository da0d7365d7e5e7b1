/* Stand-in for the AT Internet tracker SDK (see ATInternet): keeps what it would send. */
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final Map<String, Object> config = new HashMap<>();
    private final List<Screen> sentViews = new ArrayList<>();

    public void setConfig(HashMap<String, Object> values, SetConfigCallback callback) {
        config.putAll(values);
        callback.setConfigEnd();
    }

    public Screens Screens() {
        return new Screens(this);
    }

    void send(Screen screen) {
        sentViews.add(screen);
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public List<Screen> getSentViews() {
        return sentViews;
    }
}
