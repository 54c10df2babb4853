package com.torvodor.android.reader.webview.dictionary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

/**
 * WebView of the dictionary panel, with JavaScript on, that can add an asset script to the page
 * shown.
 */
public class DictionaryWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public DictionaryWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be on, or the script element added by injectJavascriptFile never runs.
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Reads the asset and appends it to the page's head as a script element.
     */
    public void injectJavascriptFile(String filePath) {
        try {
            InputStream inputStream = getContext().getApplicationContext().getAssets().open(filePath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            // NO_WRAP output has no line breaks and Base64 uses no quote characters, so it can sit
            // inside the single-quoted JavaScript string below.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            // This acts on the page loaded at call time, so a later page load drops the script.
            evaluateJavascript("(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into the script
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)" +
                    "})()", null);
        } catch (IOException e) {
            // If the asset cannot be read, the error is only logged and no script is added.
            e.printStackTrace();
        }
    }
}
