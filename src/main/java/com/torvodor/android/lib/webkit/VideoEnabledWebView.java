package com.torvodor.android.lib.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose pages may play their videos full screen through a VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * These constructors match WebView's, so the view can be created in code or inflated from XML,
     * with or without a style.
     */
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
