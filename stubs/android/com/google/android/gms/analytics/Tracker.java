package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in for Google Analytics' Tracker: sending a hit logs it with the current screen name. */
public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Turns exception reporting on or off. */
    public void enableExceptionReporting(boolean enable) {
        Log.i("Analytics", trackingId + ": exception reporting " + (enable ? "on" : "off"));
    }

    /** The screen name for later hits. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends the hit: logs its type and the current screen name. */
    public void send(Map<String, String> hit) {
        // Only logs; the real Tracker queues the hit for dispatch to Google Analytics.
        Log.i("Analytics", trackingId + ": " + hit.get("&t") + " screen=" + screenName + " " + hit);
    }
}
