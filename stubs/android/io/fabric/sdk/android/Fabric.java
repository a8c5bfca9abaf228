package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/** Stand-in for Fabric: starts crash reporting with the given kits. */
public class Fabric {

    /** Starts the kits for this app; here it only reports that it did. */
    public static void with(Context context, Crashlytics... kits) {
        // Only logs; no kit is actually started here, unlike real Fabric.
        Log.i("Fabric", "Crash reporting started for " + context.getPackageName() + " with " + kits.length + " kit(s)");
    }
}
