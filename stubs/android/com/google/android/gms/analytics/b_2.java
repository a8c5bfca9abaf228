package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics' GoogleAnalytics: makes trackers, which log their hits. */
public class b_2 {
    private static final b_2 INSTANCE = new b_2();

    /** The analytics instance (getInstance). */
    public static b_2 a(Context context) {
        return INSTANCE;
    }

    /** A new tracker for this tracking id (newTracker). */
    public e a(String trackingId) {
        return new e(trackingId);
    }
}
