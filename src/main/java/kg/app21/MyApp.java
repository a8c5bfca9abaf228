/*
 * Lazily creates one analytics tracker for the whole app and returns it each time; getTracker is
 * synchronized so concurrent first calls create it only once.
 */
package kg.app21;

import android.app.Application;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApp extends Application {

    private Tracker mTracker;

    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXXX-X");
            mTracker.enableExceptionReporting(true);
        }
        return mTracker;
    }

}
