package com.torvodor.android.lib.webkit;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient that plays a page's video full screen: the view the page hands over in
 * onShowCustomView is put into the video layout, which is shown while the non-video layout is
 * hidden, until onHideCustomView or a back press puts things back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * This is called with true when a video enters full screen and with false when it leaves.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View mNonVideoLayout;
    private ViewGroup mVideoLayout;
    private View mLoadingView;

    private boolean mVideoFullscreen;
    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    /**
     * @param nonVideoLayout the layout holding the page, hidden while a video is full screen
     * @param videoLayout an empty layout, shown while a video is full screen
     * @param loadingView shown while a full-screen video loads
     * @param webView the web view whose videos are shown (this client is set on it)
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                       VideoEnabledWebView webView) {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mLoadingView = loadingView;
    }

    public boolean isVideoFullscreen() {
        return mVideoFullscreen;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mVideoFullscreen = true;
        mVideoView = view;
        mVideoViewCallback = callback;

        // INVISIBLE keeps the page's size in the layout while it is hidden.
        mNonVideoLayout.setVisibility(View.INVISIBLE);
        // The page's video view fills the whole video layout.
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // This guard makes a second hide, including one from the page during onCustomViewHidden,
        // do nothing.
        if (mVideoFullscreen) {
            mVideoFullscreen = false;

            mVideoLayout.setVisibility(View.INVISIBLE);
            mVideoLayout.removeView(mVideoView);
            mNonVideoLayout.setVisibility(View.VISIBLE);

            // Tells the page the video left full screen; it may call onHideCustomView again,
            // which then does nothing.
            CustomViewCallback callback = mVideoViewCallback;
            // The fields are cleared before the page is told, so a call back into this client sees
            // no old view.
            mVideoView = null;
            mVideoViewCallback = null;
            callback.onCustomViewHidden();

            if (mToggledFullscreenCallback != null) {
                mToggledFullscreenCallback.toggledFullscreen(false);
            }
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // The loading view is made visible each time the WebView asks for it.
        mLoadingView.setVisibility(View.VISIBLE);
        return mLoadingView;
    }

    /**
     * Leaves full screen if a video is shown so. Returns whether the back press was used.
     */
    public boolean onBackPressed() {
        if (mVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
