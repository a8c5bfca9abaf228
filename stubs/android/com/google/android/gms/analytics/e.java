package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in for Google Analytics' Tracker: sending a hit logs it with the current screen name. */
public class e {
    private final String trackingId;
    private String screenName;

    e(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Turns exception reporting on or off (enableExceptionReporting). */
    public void a(boolean enable) {
        Log.i("Analytics", trackingId + ": exception reporting " + (enable ? "on" : "off"));
    }

    /** The screen name for later hits (setScreenName). */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends the hit (send): logs its type and the current screen name. */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", trackingId + ": " + hit.get("&t") + " screen=" + screenName + " " + hit);
    }
}
