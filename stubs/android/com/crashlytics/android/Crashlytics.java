package com.crashlytics.android;

/** Stand-in for Crashlytics' kit: the crash-report kit handed to io.a.a.a.c_2 (Fabric). */
public class Crashlytics {
}
