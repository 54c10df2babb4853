package com.torvodor.android.reader.webview.action;

/**
 * Quick-action menu of a text selection; only its dismiss callback is used.
 */
public class QuickAction {

    /**
     * The selection code uses only this callback, called when the quick-action menu closes.
     */
    public interface OnDismissListener {
        void onDismiss();
    }
}
