/*
 * Routes navigation for a SmartWebView and prepares each loaded page. Links that URLUtil rejects
 * are consumed: some schemes only show a toast, and others with a host open in an external app.
 * Media URLs go to player apps, and other URLs load in place while a weakly held callback object
 * is told of start, override and finish. After every finished page it injects selection scripts, a
 * reader script and a stylesheet, and it forwards zoom changes to the view. Every page event calls
 * through the callback, so setCallbackContainer has to be called before loading starts.
 */
package com.torvodor.android.reader.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

public class SmartWebViewClient extends WebViewClient {

    private static final String TAG = SmartWebViewClient.class.getSimpleName();
    /**
     * Held weakly so the client does not keep the callback owner alive.
     */
    private WeakReference<WebViewClientCallbacks> mCallbackRef;
    private String mCurrentUrl;
    private float mCurrentScale;
    /**
     * mRedirected is set by an in-place override and cleared by onPageStarted, so at finish it is
     * true only if an override came after the last start.
     */
    boolean mLoadingFinished = true;
    boolean mRedirected = false;

    /**
     * Accepts any object and casts it; a wrong type is rethrown with a message naming the object.
     */
    public void setCallbackContainer(Object o) {

        try {
            mCallbackRef = new WeakReference<WebViewClientCallbacks>((WebViewClientCallbacks) o);
        } catch (ClassCastException e) {
            throw new ClassCastException(o.toString() + " must implement WebViewClientCallbacks");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.d(TAG, "*** shouldOverrideUrlLoading:::url = " + url);

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return true;
        }

        // URLs with schemes URLUtil does not accept are handled here; each listed scheme only
        // shows a toast, and any other with a host opens an external VIEW activity in a new task.
        if (!URLUtil.isValidUrl(url)) {
            if (uri.getScheme().equals("market")) {
                Toast.makeText(view.getContext(), R.string.msg_reject_move_store, Toast.LENGTH_SHORT).show();
            } else if (uri.getScheme().equals("sms")) {
                Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
            } else if (uri.getScheme().equals("mailto")) {
                Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
            } else if (uri.getScheme().equals("naverapp")) {
                Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
            } else if (uri.getScheme().equals("linewebtoon")) {
                Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
            } else if (uri.getHost() != null) {
                try {
                    Log.d(TAG, "*** uri host == " + uri.getHost());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException aexp) {
                    Log.e(TAG, "*** " + aexp.getMessage(), aexp);
                    Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
                }
            }
            // Returning true stops the WebView from loading the URL, even when nothing was
            // launched because the URI has no host.
            return true;
        }

        // Below KitKat, mp3 files go to an audio player and mp4, 3gp and m3u8 to a video player by
        // file extension.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            if (url.endsWith(".mp3")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/*");
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException aexp) {
                    Log.e(TAG, "*** " + aexp.getMessage(), aexp);
                    Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (url.endsWith(".mp4") || url.endsWith(".3gp") || url.endsWith(".m3u8")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException aexp) {
                    Log.e(TAG, "*** " + aexp.getMessage(), aexp);
                    Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

        }

        // HLS playlists go to an external video player on every version; this path falls through
        // to the final return true.
        if (url.endsWith(".m3u8")) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException aexp) {
                Log.e(TAG, "*** " + aexp.getMessage(), aexp);
                Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
            }

        } else {

            // An in-place load marks the page as redirected and unfinished and notifies the
            // callback of the start before the WebView begins loading.
            mRedirected = true;
            mLoadingFinished = false;
            mCallbackRef.get().onPageStarted(url);

            mCallbackRef.get().shouldOverrideUrlLoading(url);
            mCurrentUrl = url;

            // Returning false lets the WebView load the URL itself.
            return false;

        }

        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        super.onPageStarted(view, url, favicon);

        Log.d(TAG, "*** onPageStarted:::url = " + url);

        // A real page start clears the redirect mark set by a preceding override.
        mLoadingFinished = false;
        mRedirected = false;

        mCallbackRef.get().onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Log.d(TAG, "*** onPageFinished:::url = " + url);

        // Injection runs on every finish, including pages finished while a redirect was pending,
        // so scripts and styles are added again to each new document.
        injectJavascripts(view);

        injectCSS(view);

        // A redirected load is not considered finished yet
        if (!mRedirected) {
            mLoadingFinished = true;
        }

        if(mLoadingFinished && !mRedirected){

            Log.d(TAG, "*** onPageFinishedFinally:::url = " + url);

        }


        mCallbackRef.get().onPageFinished(url);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        // The new scale is kept here and forwarded so the view's touch conversion uses the current
        // zoom.
        mCurrentScale = newScale;
        ((SmartWebView)view).onScaleChanged(oldScale, newScale);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // Loading is stopped before the default error handling runs.
        view.stopLoading();
        super.onReceivedError(view, errorCode, description, failingUrl);

        Log.d(TAG, "*** onReceivedError:::url = " + failingUrl);

    }

    /**
     * The casts require the view to be a SmartWebView; selection scripts are injected before the
     * reader script.
     */
    protected void injectJavascripts(WebView view) {
        ((SmartWebView) view).injectJavascriptFiles();
        ((SmartWebView) view).injectJavascriptFile("js/reader.js");
    }

    protected void injectCSS(WebView view) {
        ((SmartWebView) view).injectCSSFile("css/reader.css");
    }

    /**
     * Holds the last URL loaded in place through shouldOverrideUrlLoading; onPageStarted does not
     * change it.
     */
    public String getCurrentUrl() {
        return mCurrentUrl;
    }

    public interface WebViewClientCallbacks {
        public void onPageStarted(String url);

        public void shouldOverrideUrlLoading(String url);

        public void onPageFinished(String url);

    }
}
