/*
 * Static helpers that take a Context where they need one and keep no state beyond two constants.
 * Every preference read and write opens the named file through getPreferences, so the URL and
 * language lookups and the typed getters and putters all share one store per file name. Writes use
 * commit, which writes synchronously before returning. openAppStore and readUrl are the calls that
 * act outside the process: one starts an activity and the other sends an HTTP request.
 */
package com.torvodor.android.lib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.WebView;

import com.torvodor.android.reader.endpoint.SvcConsts;
import com.torvodor.android.reader.model.PrefConsts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for service URLs, preferences, device and package information, network state
 * and small view tasks.
 */
public class AndroidUtil {

    private static final String TAG = "AndroidUtil";

    /** The installer package of the store this build is released to (Google Play). */
    private static final String RELEASED_INSTALLER_PACKAGE_NAME = "com.android.vending";

    /**
     * The key is read from the conf preference file; the SvcConsts default applies only while
     * nothing has been stored under it.
     */
    public static String getSecuredServiceUrl(Context context) {
        return getSharedPreferenceString(context, PrefConsts.PREF_NAME_CONF,
                SvcConsts.CONF_KEY_API_SVC_SSL_URL, SvcConsts.DEFAULT_SVC_SSL_URL);
    }

    public static String getServiceUrl(Context context) {
        return getSharedPreferenceString(context, PrefConsts.PREF_NAME_CONF,
                SvcConsts.CONF_KEY_API_SVC_URL, SvcConsts.DEFAULT_SVC_URL);
    }

    /**
     * The language the user chose in the app, else the device language (ISO 639 code).
     */
    public static String getUserLanguage(Context context) {
        // The default is computed at each call, so a locale change is picked up while no language
        // is stored; e.g. a device in fr_CA with no stored value gives "fr".
        return getSharedPreferenceString(context, PrefConsts.PREF_NAME_CONF,
                PrefConsts.PREF_KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static String getUserCountry() {
        // Comes only from the default locale, never from preferences; it is an empty string when
        // the locale names no country.
        return Locale.getDefault().getCountry();
    }

    public static int convertDpToPixel(Context context, float dp) {
        // applyDimension multiplies dp by the display density, and the cast truncates; e.g. 10.3
        // dp at density 1.5 gives 15.45, which becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    private static SharedPreferences getPreferences(Context context, String name) {
        // The same name always gives the same preferences object within the process, so every
        // helper below works on one shared file per name.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context, String name, String key, String defValue) {
        return getPreferences(context, name).getString(key, defValue);
    }

    public static int getSharedPreferenceInt(Context context, String name, String key, int defValue) {
        return getPreferences(context, name).getInt(key, defValue);
    }

    public static long getSharedPreferenceLong(Context context, String name, String key, long defValue) {
        return getPreferences(context, name).getLong(key, defValue);
    }

    public static void putSharedPreferenceString(Context context, String name, String key, String value) {
        // commit writes to disk before returning, so this blocks the calling thread for the write.
        getPreferences(context, name).edit().putString(key, value).commit();
    }

    public static void putSharedPreferenceInt(Context context, String name, String key, int value) {
        getPreferences(context, name).edit().putInt(key, value).commit();
    }

    public static void putSharedPreferenceLong(Context context, String name, String key, long value) {
        getPreferences(context, name).edit().putLong(key, value).commit();
    }

    /**
     * Removes every value of the preference file.
     */
    public static void removeSharedPreference(Context context, String name) {
        // Calls clearSharedPreference, so all keys of the file go; the overload that takes a key
        // removes that key alone.
        clearSharedPreference(context, name);
    }

    public static void removeSharedPreference(Context context, String name, String key) {
        // A key that is not present leaves the file's other values as they were.
        getPreferences(context, name).edit().remove(key).commit();
    }

    public static void clearSharedPreference(Context context, String name) {
        getPreferences(context, name).edit().clear().commit();
    }

    public static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 asks for the basic package fields only, with no activities, permissions or
        // signatures.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The package of the store that installed this app, or null when unknown (e.g. sideloaded).
     */
    public static String getInstallerPackageName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static String getReleasedInstallerPackageName(Context context) {
        return RELEASED_INSTALLER_PACKAGE_NAME;
    }

    public static String getMobileCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The name of the network the device is registered on; it is an empty string when the
        // device is not registered.
        return manager.getNetworkOperatorName();
    }

    /**
     * The first IPv4 address of the device that is not a loopback address, or null.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, so
            // with several networks up the result depends on that order.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Loopback and IPv6 addresses are passed over; an interface that holds only
                    // those contributes nothing.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A socket error is logged and falls through to the same null as finding no address.
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static boolean isTablet(Context context) {
        // screenLayout packs several fields; the mask keeps the size bits, whose values rise from
        // small to xlarge, so the test below counts both large and xlarge screens as tablets.
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceName() {
        // Plain concatenation, so a model string that already begins with the manufacturer shows
        // it twice.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The screen size in pixels as "width x height", e.g. "1080x1920".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the current configuration, so width and height swap when the device rotates.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static DisplayMetrics getWindowSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills a fresh DisplayMetrics from the activity's default display instead of the
        // resources' metrics used by getScreenResolution.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static void setWebViewTextZoom(WebView webView, int percent) {
        // percent is applied as given, 100 being normal size; e.g. 150 draws the page text half
        // again as large.
        webView.getSettings().setTextZoom(percent);
    }

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null network info, meaning no active network, counts as offline, and so does a network
        // that exists but is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens this app's page in the store app, or in a browser when no store app is installed.
     * Returns the uri that was opened.
     */
    public static String openAppStore(Context context) {
        String packageName = context.getPackageName();
        // The market scheme opens the store app directly; if no activity handles it, startView
        // throws ActivityNotFoundException and the web page of the same listing is tried instead.
        String uri = "market://details?id=" + packageName;
        try {
            startView(context, uri);
        } catch (ActivityNotFoundException e) {
            uri = "https://play.google.com/store/apps/details?id=" + packageName;
            // If no activity handles this uri either, the second ActivityNotFoundException is not
            // caught and reaches the caller.
            startView(context, uri);
        }
        // The caller learns which of the two uris was actually started.
        return uri;
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK or the platform throws; an Activity starts it in its own
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Creates the directory under the external storage and returns its absolute path.
     */
    public static String mkdirsToExternalStorage(String dirName) {
        // dirName may hold several levels; mkdirs creates every missing parent, e.g. "a/b" makes
        // both directories.
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        dir.mkdirs();
        // The path is returned whether the directory was just made or already existed.
        return dir.getAbsolutePath();
    }

    /**
     * Indents the first line of the text by firstLineIndent pixels and the other lines by
     * restIndent pixels.
     */
    public static SpannableString createIndentedText(String text, int firstLineIndent, int restIndent) {
        SpannableString result = new SpannableString(text);
        // One span covers the whole string; LeadingMarginSpan.Standard applies the first indent to
        // the first line of each paragraph, so text with line breaks indents the first line of
        // every paragraph. EXCLUSIVE_EXCLUSIVE keeps text later inserted at either end out of the
        // span.
        result.setSpan(new LeadingMarginSpan.Standard(firstLineIndent, restIndent), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Fetches the body of the url as UTF-8 text. Must not be called on the main thread.
     */
    public static String readUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request and reads the status line, so connection failures
            // surface here as IOException.
            int code = connection.getResponseCode();
            // Only 200 counts as success; 204 and redirects that HttpURLConnection does not follow
            // become an IOException such as "404 - Not Found: " followed by the url.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " - " + connection.getResponseMessage() + ": " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                // The body is decoded as UTF-8 whatever charset the server declares.
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // The nested finally blocks close the stream first and then disconnect, and the
            // disconnect also runs when the status check throws.
            connection.disconnect();
        }
    }

}
