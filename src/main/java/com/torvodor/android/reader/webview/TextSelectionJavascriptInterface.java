package com.torvodor.android.reader.webview;

import android.webkit.JavascriptInterface;

/**
 * The "TextSelection" bridge: the page's selection script (js/android.selection.js) reports
 * through it, and each call is passed to the listener. The calls come on the WebView's
 * JavaScript thread, not the UI thread.
 */
public class TextSelectionJavascriptInterface {

    /**
     * The selection script calls the bridge by this name; changing it needs the same change in
     * js/android.selection.js.
     */
    private static final String INTERFACE_NAME = "TextSelection";

    private final TextSelectionJavascriptInterfaceListener mListener;

    /**
     * The listener is called on the JavaScript thread, so it must move UI work to the main thread
     * itself.
     */
    public TextSelectionJavascriptInterface(TextSelectionJavascriptInterfaceListener listener) {
        mListener = listener;
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @JavascriptInterface
    public void jsError(String error) {
        mListener.tsjiJSError(error);
    }

    @JavascriptInterface
    public void startSelectionMode() {
        mListener.tsjiStartSelectionMode();
    }

    @JavascriptInterface
    public void endSelectionMode() {
        mListener.tsjiEndSelectionMode();
    }

    /**
     * @param range the selected range, serialized by rangy
     * @param word the selected text
     * @param linguisticContext a JSON object describing the text around the selection
     * @param handleBounds JSON with integer left, top, right and bottom of the selection
     * @param menuBounds JSON with integer left, top, right and bottom for a context menu
     */
    @JavascriptInterface
    public void selectionChanged(String range, String word, String linguisticContext, String handleBounds,
                                 String menuBounds) {
        mListener.tsjiSelectionChanged(range, word, linguisticContext, handleBounds, menuBounds);
    }

    @JavascriptInterface
    public void setContentWidth(float contentWidth) {
        mListener.tsjiSetContentWidth(contentWidth);
    }
}
