package com.crashlytics.android;

/** Stand-in for Crashlytics' kit: the crash-report kit handed to Fabric. */
public class Crashlytics {
}
