/*
 * getInstance ignores its context here, and no hit is ever sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics' GoogleAnalytics: makes trackers, which log their hits. */
public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    /** The analytics instance. */
    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** A new tracker for this tracking id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
