package io.a.a.a;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/** Stand-in for Fabric: starts crash reporting with the given kits. */
public class c_2 {

    /** Starts the kits for this app (Fabric.with); here it only reports that it did. */
    public static void a(Context context, Crashlytics... kits) {
        Log.i("Fabric", "Crash reporting started for " + context.getPackageName() + " with " + kits.length + " kit(s)");
    }
}
