package com.torvodor.android.lib.activity;

import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torvodor.analytics.sdk.TorvodorAnalytics;
import com.torvodor.analytics.sdk.Tracker;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.util.DeviceIdentifier;
import com.torvodor.android.reader.R;

import java.net.MalformedURLException;

/**
 * Application subclass that owns the Google Analytics tracker and the Torvodor tracker, and
 * flushes queued Torvodor events when the system asks the app to release memory.
 */
public class MyApplication extends MultiDexApplication {

    private static final String TAG = "MyApplication";

    protected com.google.android.gms.analytics.Tracker mTracker;

    private Tracker mTorvodorTracker;
    /**
     * Used only if getTorvodorTracker runs before initTorvodorAnalytics. The tracker is built
     * once from this URL and site id and never rebuilt.
     */
    private String mTorvodorTrackerUrl = "http://tracker.url";
    private int mTorvodorSiteId;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Creates the Google Analytics tracker on first use. Synchronized so that threads racing on
     * the first call share one instance.
     */
    synchronized com.google.android.gms.analytics.Tracker getTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        if (mTracker == null) {
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    @Override
    public void onLowMemory() {
        // onTrimMemory is not delivered below API 14, so older devices flush pending events here
        // instead.
        if (Build.VERSION.SDK_INT < 14 && mTorvodorTracker != null) {
            mTorvodorTracker.dispatch();
        }
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // UI_HIDDEN means the app has gone to the background, and COMPLETE means the process may
        // be killed. Both flush queued events before they can be lost.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_COMPLETE:
                if (mTorvodorTracker != null) {
                    mTorvodorTracker.dispatch();
                }
                break;
        }
        super.onTrimMemory(level);
    }

    /**
     * Site id and URL are stored first because getTorvodorTracker reads them on its first call.
     * If a tracker already exists, calling this again does not rebuild it with the new values.
     */
    public void initTorvodorAnalytics(int siteId, String trackerUrl, boolean dryRun, long dispatchInterval, UserSession userSession) {
        mTorvodorSiteId = siteId;
        mTorvodorTrackerUrl = trackerUrl;

        getTorvodorAnalytics().setDebug(true);
        getTorvodorAnalytics().setDryRun(dryRun);

        // Update userId
        if (userSession.isSignedIn()) {
            User user = userSession.getUser(getApplicationContext());
            if (user != null) {
                Log.d(TAG, "*** initTorvodorAnalytics: userId = " + user.getId());
                getTorvodorTracker().setUserId(String.valueOf(user.getId()));
            }
        }

        // Update visitorId
        getTorvodorTracker().setVisitorId(DeviceIdentifier.getID(getApplicationContext()));

        // Track the app download
        getTorvodorTracker().trackAppDownload(this, Tracker.ExtraIdentifier.APK_CHECKSUM);

        // Set after the download event has been queued.
        getTorvodorTracker().setDispatchInterval(dispatchInterval);
    }

    public TorvodorAnalytics getTorvodorAnalytics() {
        return TorvodorAnalytics.getInstance(this);
    }

    /**
     * Builds the tracker lazily and only once. A malformed URL is turned into an unchecked
     * exception, so the caller gets no tracker.
     */
    public synchronized Tracker getTorvodorTracker() {
        if (mTorvodorTracker == null) {
            try {
                mTorvodorTracker = getTorvodorAnalytics().newTracker(mTorvodorTrackerUrl, mTorvodorSiteId);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage(), e);
                throw new RuntimeException("Tracker URL was malformed: " + mTorvodorTrackerUrl);
            }
        }
        return mTorvodorTracker;
    }
}
