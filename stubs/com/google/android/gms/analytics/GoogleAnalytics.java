// Stand-in for GoogleAnalytics of Google Play services analytics, which no registry here serves.
// It hands out trackers that keep their hits in memory and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The configuration resource (tracking id and the like) only matters for sending, which the
     * stand-in never does.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
