// Stand-in for TorvodorAnalytics, the entry point of the maker's analytics SDK, which no registry here
// serves. It makes trackers that queue what is tracked and send nothing.
package com.torvodor.analytics.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class TorvodorAnalytics {

    private static TorvodorAnalytics sInstance;

    private boolean mDebug;
    private boolean mDryRun;

    private TorvodorAnalytics() {
    }

    public static synchronized TorvodorAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TorvodorAnalytics();
        }
        return sInstance;
    }

    /**
     * With debug on, trackers log each queued item and each dispatch.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    boolean isDebug() {
        return mDebug;
    }

    /**
     * In a dry run the real SDK builds its requests but does not send them; the stand-in never
     * sends, so the flag only shows in the dispatch log.
     */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
        return new Tracker(this, new URL(trackerUrl), siteId);
    }
}
