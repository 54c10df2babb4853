// Stand-in for the Tracker of the maker's analytics SDK, which no registry here serves.
// Each tracked item is queued in memory as a parameter map; dispatch() empties the queue, sending
// nothing.
package com.torvodor.analytics.sdk;

import android.app.Application;
import android.util.Log;

import com.torvodor.analytics.sdk.ecommerce.EcommerceItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "TorvodorTracker";

    public enum ExtraIdentifier {
        APK_CHECKSUM
    }

    private final TorvodorAnalytics mAnalytics;
    private final URL mApiUrl;
    private final int mSiteId;
    private String mUserId;
    private String mVisitorId;
    private final List<Map<String, String>> mQueue = new ArrayList<Map<String, String>>();

    Tracker(TorvodorAnalytics analytics, URL apiUrl, int siteId) {
        mAnalytics = analytics;
        mApiUrl = apiUrl;
        mSiteId = siteId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setVisitorId(String visitorId) {
        mVisitorId = visitorId;
    }

    /**
     * No timer is started: nothing is ever sent, so there is nothing to dispatch on a schedule.
     */
    public void setDispatchInterval(long dispatchInterval) {
    }

    public void trackScreenView(EcommerceItem item, String path, String title) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", path);
        params.put("action_name", title);
        params.put("sku", item.getSku());
        params.put("name", item.getName());
        params.put("category", item.getCategory());
        params.put("brand", item.getBrand());
        params.put("link", item.getLink());
        queue(params);
    }

    public void trackEvent(String category, String action, String label) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("e_c", category);
        params.put("e_a", action);
        params.put("e_n", label);
        queue(params);
    }

    /**
     * Queues an "Application downloaded" event labelled with the package name and, for
     * APK_CHECKSUM, the MD5 of the installed APK (left out when the APK cannot be read).
     */
    public void trackAppDownload(Application app, ExtraIdentifier extra) {
        String label = app.getPackageName();
        try {
            label += "/" + md5Hex(app.getPackageCodePath());
        } catch (IOException e) {
            Log.e(TAG, "APK checksum failed: " + e.getMessage());
        }
        trackEvent("Application", "downloaded", label);
    }

    public void dispatch() {
        if (mAnalytics.isDebug()) {
            Log.d(TAG, "dispatch: " + mQueue.size() + " items for " + mApiUrl + " (dry run: "
                    + mAnalytics.isDryRun() + "), dropped: nothing is sent");
        }
        mQueue.clear();
    }


    private void queue(Map<String, String> params) {
        params.put("idsite", String.valueOf(mSiteId));
        params.put("uid", mUserId);
        params.put("_id", mVisitorId);
        mQueue.add(params);
        if (mAnalytics.isDebug()) {
            Log.d(TAG, "queued: " + params);
        }
    }

    private static String md5Hex(String path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
