package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics' HitBuilders. */
public class c_2 {

    /** Stand-in for HitBuilders.ScreenViewBuilder. */
    public static class b_2 {

        /** A screen-view hit (build). */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
