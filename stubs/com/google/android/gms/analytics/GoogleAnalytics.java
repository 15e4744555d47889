// Stand-in for Google Play services' GoogleAnalytics: lets the app's analytics calls run; nothing
// is recorded or sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
        }
    };

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The tracking id is ignored here, and every tracker made is an inert one.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
