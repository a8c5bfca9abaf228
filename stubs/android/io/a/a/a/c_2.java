package io.a.a.a;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/** Stand-in for Fabric: starts crash reporting with the given kits. */
public class c_2 {
    private final Context context;
    private final Crashlytics[] kits;

    private c_2(Context context, Crashlytics[] kits) {
        this.context = context;
        this.kits = kits;
    }

    /** Starts the kits for this app (Fabric.with). */
    public static c_2 a(Context context, Crashlytics... kits) {
        c_2 fabric = new c_2(context.getApplicationContext(), kits);
        Log.i("Fabric", "Crash reporting started for " + context.getPackageName() + " with " + kits.length + " kit(s)");
        return fabric;
    }
}
