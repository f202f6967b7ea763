/*
 * Stand-in for the analytics hit builders of Google Play services, which are not served here:
 * an event is the map of its category and action, handed to Tracker.send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public Map<String, String> build() {
            return params;
        }
    }
}
