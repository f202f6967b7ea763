package it.telvitec.prezzisottocontrollo;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics tracker that UpdateService reports to.
 */
public class PrezziSottoControlloApp extends Application {
    private Tracker mTracker;

    /**
     * Made on first use, then the same tracker for every caller.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
