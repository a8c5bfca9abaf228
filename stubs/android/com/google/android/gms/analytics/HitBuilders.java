package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics' HitBuilders. */
public class HitBuilders {

    /** Stand-in for HitBuilders.ScreenViewBuilder. */
    public static class ScreenViewBuilder {

        /** A screen-view hit. */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
