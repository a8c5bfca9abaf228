package kg.app21;

import android.app.Application;

public class MyApp extends Application {

    private com.google.android.gms.analytics.e mTracker;

    /**
     * Creates the tracker on first use and reuses it. synchronized keeps concurrent first calls
     * from creating two.
     */
    synchronized public com.google.android.gms.analytics.e getTracker() {
        if (mTracker == null) {
            com.google.android.gms.analytics.b_2 analytics = com.google.android.gms.analytics.b_2.a(this);
            mTracker = analytics.a("UA-XXXXXXXXX-X");
            mTracker.a(true);
        }
        return mTracker;
    }

}
