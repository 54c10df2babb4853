/*
 * Wraps a SmartWebView in an inflated layout with a progress bar and a subtitle text view, and
 * registers itself as the web view's scroll, selection, client and chrome-client callbacks. Page
 * events arrive in onPageStarted, onProgressChanged and onReceivedTitle, which keep the current
 * URL, title and progress and drive the progress bar. Touch events from the web view track drag
 * position and hide the help message shown in the subtitle. Selections are forwarded to a host set
 * through setCallbackContainer. The host must forward onResume, onPause and onDestroy, and after
 * onDestroy the web view, container and progress bar fields are null.
 */
package com.torvodor.android.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.webview.SmartJavascriptInterface;
import com.torvodor.android.reader.webview.SmartWebChromeClient;
import com.torvodor.android.reader.webview.SmartWebView;
import com.torvodor.android.reader.webview.SmartWebViewClient;

import java.lang.ref.WeakReference;

public class TranscriptWebView extends RelativeLayout implements SmartWebView.OnScrollCallbacks, SmartWebView.OnSelectionChangedCallback, SmartWebViewClient.WebViewClientCallbacks, SmartWebChromeClient.WebViewChromeClientCallbacks {

	private final static String TAG = TranscriptWebView.class.getSimpleName();
	
	/**
	 * Weak, so this view does not keep its host alive; onSelectionChanged reads it, so
	 * setCallbackContainer must run before text is selected.
	 */
	private WeakReference<TranscriptWebViewCallbacks> mCallbackRef;
	
	/**
	 * Set by showHelpMessage and cleared by hideHelpMessage or setAsyncTranslationVisible(true); a
	 * drag only hides the subtitle while this is true.
	 */
	private boolean mHelpMessageVisible;
	private boolean mTranslationVisible;
	private boolean mTranscriptVisible;

    protected SmartWebView mWebView;
    protected RelativeLayout mLayoutWebViewContainer;
    protected SmartWebChromeClient mWebChromeClient;

    /**
     * -1 means no scroll position has been reported yet.
     */
    protected int mScrollY = -1;
    protected boolean mScrollChanged = false;
    protected String mPageLanguage = "en";
    /**
     * Set once, after the first layout, to content height minus view height; for example 3000 px
     * of content in a 1000 px view gives 2000.
     */
    protected int mMaxScrollY;
    protected ProgressBar mProgressBar;

    private TextView mTextViewSubtitle;

    protected String mTitle;
    protected String mCurrentUrl;
    protected String mNormalizedUrl;
    protected String mProgressMsg;
    protected int mProgressState;

    /**
     * Removes itself on its first call, so it runs once per web view; the API check picks the
     * non-deprecated removal method from Jelly Bean on.
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            else {
                mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            onScrollChanged(mWebView.getScrollY());

            mMaxScrollY = mWebView.computeVerticalScrollRange() - mWebView.getHeight();
        }
    };

    /**
     * Finger y from the last move event of the current drag, or -1 between gestures.
     */
    protected float mCurScrollY = -1;

	public TranscriptWebView(Context context) {
		super(context);
		
		setupView();
	}
	
	public TranscriptWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

        Resources.Theme theme = context.getTheme();
        // Reads the view's first styleable attribute into mParentScreenName; recycling in finally
        // returns the TypedArray even if reading throws.
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.TranscriptWebView, 0, 0);
        try {
            mParentScreenName = typedArray.getString(0);
        }
        finally {
            typedArray.recycle();
        }

		setupView();
	}
	
	/**
	 * The cast fails for an object that does not implement TranscriptWebViewCallbacks and is
	 * rethrown with a message naming it; a null container casts without error.
	 */
	public void setCallbackContainer(Object container) {
		try {
			mCallbackRef = new WeakReference<TranscriptWebView.TranscriptWebViewCallbacks>((TranscriptWebViewCallbacks) container);
		} 
		catch (ClassCastException e) {
			throw new ClassCastException(container.toString() + " must implement TranscriptWebViewCallbacks");
		}		
	}
	
	@SuppressLint("NewApi")
	private void setupView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's children are added to this view and the returned
		// view is this view.
		View view = inflater.inflate(R.layout.view_transcript_webview, this, true);

        // WebView requires this call before any WebView is created, so it must stay ahead of the
        // SmartWebView construction below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

		mTextViewSubtitle = (TextView) view.findViewById(R.id.textViewSubtitle);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarWebView);
		// Keeps the bar drawn above the web view container; it stays hidden until a progress of 0
		// arrives.
		mProgressBar.bringToFront();
		mProgressBar.setVisibility(View.GONE);
		
		mLayoutWebViewContainer = (RelativeLayout) view.findViewById(R.id.layoutWebViewContainer);
		
		mWebView = new SmartWebView(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mLayoutWebViewContainer.addView(mWebView, params);

		setupWebView(view, mWebView);

		mWebView.setOnScrollCallbacks(this);
		mWebView.setOnSelectionChangedCallback(this);
        // Removed by the listener itself after its first run, or by releaseMemory if it never ran.
        mWebView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}

    private String mParentScreenName;

	public void setPageLanguage(String language) {
		mPageLanguage = language;
		
		AndroidUtil.getUserLanguage(getContext());
	}

	public void loadUrl(String url) {
		mCurrentUrl = url;
		
        // TEXT_AUTOSIZING needs KitKat; it is set only for URLs containing that host, and nothing
        // here resets it for later URLs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	if (url != null) {
        		if (url.indexOf("transcripts.cnn.com") >= 0) {
        			mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        		}
        	}
        }

        mWebView.loadUrl(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(View view, SmartWebView mWebView) {
        View mNonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        ViewGroup mVideoLayout = (ViewGroup)view.findViewById(R.id.videoLayout);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then handed to the chrome client with the layouts and the web
        // view.
        View mVideoLoadingProgressView = inflater.inflate(R.layout.view_loading_video, null);
        mWebChromeClient = new SmartWebChromeClient(mNonVideoLayout, mVideoLayout, mVideoLoadingProgressView, mWebView);
        // Chrome client and web view client both report back to this view, which is how progress,
        // page start and title arrive.
        mWebChromeClient.setCallbackContainer(this);
        
        mWebView.setWebChromeClient(mWebChromeClient);
        
        SmartWebViewClient webViewClient = new SmartWebViewClient();
        webViewClient.setCallbackContainer(this);
        mWebView.setWebViewClient(webViewClient);
        
        // Built without a listener, so findWords calls from the page are logged but reach no
        // listener.
        SmartJavascriptInterface jsInterface = new SmartJavascriptInterface();
        // Page scripts reach the object under the name returned by getInterfaceName.
        mWebView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
	}

	public void onResume() {
        Log.d(TAG, "*** onResume");

		// resumeTimers and pauseTimers act on every WebView in the process, not only this one.
		mWebView.resumeTimers();
        mWebView.onResume();
 	}

	public void onPause() {
        Log.d(TAG, "*** onPause");
		mWebView.pauseTimers();
        mWebView.onPause();
	}

	public void onDestroy() {
        Log.d(TAG, "*** onDestroy");
		// After this the web view, container and progress bar fields are null, so methods that use
		// them must not be called again.
		releaseMemory();
	}

    @SuppressWarnings("deprecation")
    private void releaseMemory() {
		// The layout listener is removed first so it cannot fire on a destroyed view.
		if (mWebView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            }
            else {
                mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }

            // Loading stops and both clients are detached before destroy, so no callbacks reach
            // this view mid-teardown; any exception is logged so the remaining cleanup still runs.
            try {
                mWebView.stopLoading();
                mWebView.setTag(null);
                mWebView.clearHistory();
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.removeAllViews();
                mWebView.destroy();
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
		}

        if (mLayoutWebViewContainer != null) {
            mLayoutWebViewContainer.removeAllViews();
        }

        if (mWebChromeClient != null) {
            // Drops the chrome client's fullscreen listener before the reference is cleared.
            mWebChromeClient.setOnToggledFullscreen(null);
        }

        mLayoutWebViewContainer = null;
        mProgressBar = null;
        mWebView = null;
        mWebChromeClient = null;
	}

	@Override
	public void onPageStarted(String url) {
		// The data URL is not recorded as the current URL, but progress is still reset to 0 so the
		// bar appears.
		if (!url.equalsIgnoreCase("data:text/html,chromewebdata")) {
			initialize(url);
		}

		onProgressChanged(0, getContext().getString(R.string.msg_loading));
	}

	@Override
	public void onPageFinished(String url) {		
	}

	@Override
	public void shouldOverrideUrlLoading(String url) {
        Log.d(TAG, "**** shouldOverrideUrlLoading: " + url);
	}

	@Override
	public void onProgressChanged(int progress, String msg) {  // 0 <= progress <= 100
		// 0 shows and raises the bar, 100 hides it, and values in between only move it; for
		// example 0, 45, 100 gives visible, visible at 45, then gone.
		mProgressState = progress;
		mProgressMsg = msg;
		
		mProgressBar.setProgress(mProgressState);
		
		if (mProgressState == 0) {
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.bringToFront();
		}
		
		if (mProgressState == 100) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceivedTitle(String title) {
		Log.d(TAG, "*** onReceivedTitle = " + title);
		
		mTitle = title;

    }

	/**
	 * Records both the raw URL and its normalized form; mNormalizedUrl is replaced only when it
	 * differs, ignoring case.
	 */
	public void initialize(String url) {
		mCurrentUrl = url;
		
		String normalizedUrl = normalizeUrl(url);
		
		if (mNormalizedUrl == null || !mNormalizedUrl.equalsIgnoreCase(normalizedUrl)) {
			mNormalizedUrl = normalizedUrl;
		}
	}

    private String normalizeUrl(String url) {
        if (url != null) {
        	String normalizedUrl = url;
        	
        	return normalizedUrl;
        }

        return url;
    }
    
    /**
     * A title from onReceivedTitle wins unless it is null or blank; a title of "  " falls back to
     * the web view's own title.
     */
    protected String getPageTitle() {
    	if (mTitle != null && !mTitle.trim().equals("")) {
    		return mTitle;
    	}
    	else {
    		return mWebView.getTitle();
    	}
    }

    protected String getUrl() {
        return mWebView.getUrl();
    }

    /******************
     * OnScrollCallbacks Interface
     */

    @Override
    public void onScrollChanged(int i) {
        int t = i;
        // Float division: 500 out of a maximum of 2000 gives 0.25 and sets the flag, while a
        // position of 0 leaves it unchanged; a positive position with a maximum of 0 gives
        // infinity, which also sets it.
        float ratio = (float) t / mMaxScrollY;

        if (ratio > 0) {
            // Only set here and only cleared on a cancelled gesture.
            mScrollChanged = true;
        }

        mScrollY = i;
    }

    @Override
    public void onScrollDownMotionEvent(float y) {

    }

    @Override
    public void onScrollMoveMotionEvent(float y) {
        // Hide the help message once the content is scrolled down by more than 5 pixels
        float diff = mCurScrollY - y;
        // Skipped on the first move of a drag, when mCurScrollY is -1; for a previous y of 400 and
        // a new y of 390, diff is 10, which is over 5.
        if (mCurScrollY > 0) {
            if (diff > 5) {
                if (mHelpMessageVisible) {
                    hideHelpMessage();
                }

            }

        }

        mCurScrollY = y;
    }

    @Override
    public void onScrollUpMotionEvent(float y) {
        // Resets the drag so the next gesture starts by only recording its first y.
        mCurScrollY = -1;
    }

    @Override
    public void onScrollCancelMotionEvent(float y) {
        mScrollChanged = false;
    }

    /******************
     * OnSelectionChangedCallback Implementation
     */

    @Override
    public void onSelectionChanged(String text, String context) {
        Log.d(TAG, "*** onSelectionChanged:::text = " + text);
        // Passes the selected text and its surrounding context straight to the host.
        mCallbackRef.get().onWebViewSelectionClick(text, context);
    }

    public void setSelectionMode(int searchOption) {
        // A sentence search selects whole sentences; every other value falls back to single words.
        if (searchOption == DictionarySearchView.SENTENCE_SEARCH) {
            mWebView.setSelectionMode("sentence");
        }
        else {
            mWebView.setSelectionMode("word");
        }
    }

    public void setAsyncTranslationVisible(boolean isVisible) {
        // Shows the subtitle only when both the argument and mTranslationVisible are true,
        // clearing the help flag because the subtitle no longer holds help; otherwise the subtitle
        // is hidden and the help flag is left unchanged.
        if (isVisible && mTranslationVisible) {
            mTextViewSubtitle.setVisibility(View.VISIBLE);

            mHelpMessageVisible = false;
        } else {
            mTextViewSubtitle.setVisibility(View.GONE);
        }
    }

    public void setTranscriptVisible(boolean isVisible) {
        if (isVisible) {
            mWebView.setVisibility(View.VISIBLE);
        }
        else {
            mWebView.setVisibility(View.GONE);
        }
    }

    /**
     * The help text is parsed as HTML into the same subtitle view that translations use.
     */
    public void showHelpMessage(String message) {
        mTextViewSubtitle.setVisibility(View.VISIBLE);
        mTextViewSubtitle.setText(Html.fromHtml(message));

        mHelpMessageVisible = true;
    }
    private void hideHelpMessage() {
        mTextViewSubtitle.setVisibility(View.GONE);

        mHelpMessageVisible = false;
    }

    /**
     * Contract the host passed to setCallbackContainer must implement to receive selections.
     */
    public static interface TranscriptWebViewCallbacks {
		public void onWebViewSelectionClick(String text, String context);
	}
	
}
