package com.torvodor.android.reader.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvodor.android.lib.webkit.VideoEnabledWebChromeClient;

import java.lang.ref.WeakReference;

/**
 * Chrome client of a SmartWebView: full-screen video as VideoEnabledWebChromeClient, and the
 * page's loading progress and title passed to the callback container.
 */
public class SmartWebChromeClient extends VideoEnabledWebChromeClient {

    /**
     * WebView 의 Callback 정보를 전달받을 콜백 객체
     */
    public interface WebViewChromeClientCallbacks {
        void onProgressChanged(int progress, String progressMessage);

        void onReceivedTitle(String title);
    }

    /**
     * Held weakly so this client does not keep the container alive.
     */
    private WeakReference<WebViewChromeClientCallbacks> mCallbackRef;

    public SmartWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, SmartWebView webView) {
        super(nonVideoLayout, videoLayout, loadingView, webView);
    }

    /**
     * Call before the page loads: the progress and title handlers read this reference. A container
     * not implementing the interface fails here with a ClassCastException naming it.
     */
    public void setCallbackContainer(Object callbackContainer) {
        try {
            mCallbackRef = new WeakReference<WebViewChromeClientCallbacks>((WebViewChromeClientCallbacks) callbackContainer);
        } catch (ClassCastException e) {
            // The container doesn't implement the interface, throw exception
            throw new ClassCastException(callbackContainer.toString() + " must implement WebViewChromeClientCallbacks");
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The progress message is always null from this client.
        mCallbackRef.get().onProgressChanged(newProgress, null);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        mCallbackRef.get().onReceivedTitle(title);
    }
}
