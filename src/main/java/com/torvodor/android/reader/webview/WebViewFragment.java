/*
 * Hosts a web page in a SmartWebView and lets the user look up selected text in a sliding
 * dictionary panel, then save results as vocabulary in a local database. A text selection arrives
 * in onSelectionChanged and is handed to the DictionarySearchView. The view then calls back into
 * onDictionarySearched (analytics), onDictionaryPageLoaded (definition and last searched word) and
 * onDictionarySaved, which fills a Vocabulary and passes it to saveVocabulary. Page-load events
 * from the web view client and chrome client are relayed to the host through the weak reference
 * set by setCallbackContainer. The host must make that call before any page starts loading.
 * onCreateView opens the vocabulary database and wires every listener, and onDestroy closes the
 * database and releases all views.
 */
package com.torvodor.android.reader.webview;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.analytics.sdk.ecommerce.EcommerceItem;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.model.ResponseResources;
import com.torvodor.android.lib.slidinguppanel.SlidingUpPanelLayout;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.lib.webkit.VideoEnabledWebChromeClient;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.dao.VocabularyDBHelper;
import com.torvodor.android.reader.dao.VocabularyManager;
import com.torvodor.android.reader.endpoint.VocabularySvc;
import com.torvodor.android.reader.endpoint.VocabularySvcApi;
import com.torvodor.android.reader.model.DictionarySite;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.view.DictionarySearchView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the single callback target for the web view, its client, its chrome client, its
 * JavaScript interface and the dictionary view; it registers itself with each of them in
 * onCreateView and setupWebView, so all of them share the fields below.
 */
public class WebViewFragment extends BaseFragment implements DictionarySearchView.DictionarySearchCallbacks,
        SmartWebView.OnScrollCallbacks, SmartWebView.OnSelectionChangedCallback,
        SmartWebViewClient.WebViewClientCallbacks, SmartWebChromeClient.WebViewChromeClientCallbacks,
        SmartJavascriptInterfaceListener {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    /**
     * Keys of the argument Bundle; newInstance writes them and readBundle reads them back in
     * onCreateView.
     */
    public static final String PARAM_NAME_PAGE_LANGUAGE = "pageLanguage";
    public static final String PARAM_NAME_URL = "url";
    public static final String PARAM_NAME_SITE = "site";
    public static final String PARAM_TEXT_ZOOM = "textZoom";

    /**
     * Used both as the screen name for tracked screen views and as the event category for
     * dictionary searches.
     */
    private static final String SCREEN_NAME = "WebView";

    protected RelativeLayout mRootLayout;
    protected ProgressBar mProgressBar;
    protected FloatingActionButton mFab;

    protected SmartWebView mWebView;
    protected RelativeLayout mLayoutWebViewContainer;
    protected SlidingUpPanelLayout mLayoutSlidingUpPanel;
    protected DictionarySearchView mViewDicSearch;

    /**
     * Holds -1 until the first onScrollChanged, then the last reported vertical scroll offset in
     * pixels.
     */
    protected int mScrollY = -1;
    /**
     * Scroll range minus view height, set once by the global layout listener; it stays 0 before
     * that, and the float division in onScrollChanged then yields NaN or Infinity instead of
     * throwing.
     */
    protected int mMaxScrollY;
    /**
     * Set true when a scroll moves past the top, and cleared again when a scroll gesture is
     * cancelled.
     */
    protected boolean mScrollChanged = false;

    /**
     * URL used by reload, by findWords and as the saved vocabulary's source content URL; set by
     * loadUrl and initialize, and set to null by initialize(null) on back navigation.
     */
    protected String mCurrentUrl;
    protected String mNormalizedUrl;
    /**
     * Starts as "en", but readBundle replaces it with whatever the arguments hold, which is null
     * if the key is absent; setFabVisibility shows the button only for "en".
     */
    protected String mPageLanguage = "en";
    /**
     * Decides in onSelectionChanged whether a selection is searched at once or appended as an
     * idiom keyword.
     */
    protected int mDictionarySearchOption = DictionarySearchView.WORD_SEARCH;
    /**
     * Turns true once the highlight script has been posted, and false again at each page start;
     * while it is true, setFabVisibility leaves the button as it is.
     */
    protected boolean mFoundWords;

    protected boolean mParsable = false;
    protected String mSearch;
    /**
     * JSON object text describing where the selection sat in the page; onDictionarySearched parses
     * it into the event label, and onDictionarySaved stores it with the word.
     */
    protected String mLinguisticContext;
    /**
     * Page load progress, 0 to 100, from onProgressChanged; stopLoading forces it to 100.
     */
    protected int mProgressState;
    protected String mProgressMsg;
    protected String mTitle;

    /**
     * Mirrors the sliding panel state, kept up to date by the panel listener, so onBackPressed can
     * close an open panel first.
     */
    protected boolean mBottomExpanded;
    /**
     * One third of the window height in pixels, e.g. 1920 gives 633, with a dimension resource as
     * the fallback.
     */
    protected int mDicSearchViewMaxHeight;

    private String mInitialUrl;

    private Site mSite;

    /**
     * mSearchedWord is the last word the dictionary page loaded for; saveVocabulary refuses any
     * word that is not equal to it.
     */
    protected String mPrevSavedWord = null;
    protected String mSearchedWord = null;

    /**
     * Held weakly so the fragment does not keep its host alive; it stays null until
     * setCallbackContainer is called.
     */
    private WeakReference<WebViewFragmentCallbacks> mCallbackRef;

    protected VocabularyDBHelper mVocabularyDatabaseHelper;
    protected VocabularyManager mVocabularyManager;

    protected SmartWebChromeClient mWebChromeClient;

    /**
     * Text zoom percentage; readBundle's getInt gives 0 when the key is missing.
     */
    private int mTextZoom = 100;

    // android.view.ViewTreeObserver.OnGlobalLayoutListener.onGlobalLayout() 호출 문제 해결
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Removes itself first so the work below runs for the first layout pass only;
            // removeOnGlobalLayoutListener exists from Jelly Bean on, and older releases only have
            // the deprecated removeGlobalOnLayoutListener.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (NullPointerException e) {
                    // no-op
                }
            } else {
                try {
                    mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } catch (NullPointerException e) {
                    // no-op
                }
            }
            // The NullPointerException catches cover a layout pass that arrives after
            // releaseMemory has set mWebView to null.
            try {
                onScrollChanged(mWebView.getScrollY());
                // E.g. a content height of 3000 pixels in a 1000 pixel view gives 2000, so a
                // scroll of 1000 pixels is halfway.
                mMaxScrollY = mWebView.computeVerticalScrollRange() - mWebView.getHeight();
            } catch (NullPointerException e) {
                // no-op
            }
        }
    };

    View.OnClickListener mFabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The floating button starts a page-wide word scan.
            findWords();
        }
    };

    /**
     * WebViewFragment를 생성하는 Factory Method
     */
    public static WebViewFragment newInstance(String pageLanguage, String url, int textZoom) {
        // Same as the four-argument form with no Site, so onPageFinished runs no site scripts and
        // shouldOverrideUrlLoading tracks nothing.
        return newInstance(pageLanguage, url, textZoom, null);
    }

    public static WebViewFragment newInstance(String pageLanguage, String url, int textZoom, Site site) {
        Bundle args = new Bundle();
        args.putString(PARAM_NAME_PAGE_LANGUAGE, pageLanguage);
        args.putString(PARAM_NAME_URL, url);
        args.putInt(PARAM_TEXT_ZOOM, textZoom);
        // The Site is stored with putSerializable, so it must be Serializable and is restored as a
        // copy when arguments are read back.
        args.putSerializable(PARAM_NAME_SITE, site);

        WebViewFragment fragment = new WebViewFragment();
        // Storing values as arguments rather than fields lets them survive fragment re-creation;
        // readBundle reads them back in onCreateView.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Notifications the host receives about page loading; page start, page finish and URL override
     * reach it without a null check, so a host must be registered first.
     */
    public interface WebViewFragmentCallbacks {
        void onProgressChanged(int progress, String progressMessage);

        void onPageStarted(String url);

        void onPageFinished(String url);

        void shouldOverrideUrlLoading(String url);
    }

    public void setCallbackContainer(Object obj) {
        try {
            // Casting a null obj does not throw, so the weak reference then holds null; only a
            // non-null object of the wrong type reaches the rethrow with a clearer message.
            this.mCallbackRef = new WeakReference<WebViewFragmentCallbacks>((WebViewFragmentCallbacks) obj);
        } catch (ClassCastException e) {
            throw new ClassCastException(obj.toString() + " must implement WebViewFragmentCallbacks");
        }
    }

    /**
     * Argument들로부터 파라미터를 읽어들인다.
     */
    private void readBundle(Bundle bundle) {
        // A null bundle keeps the field defaults, but a present bundle overwrites all four fields,
        // with null or 0 for absent keys.
        if (bundle != null) {
            mPageLanguage = bundle.getString(PARAM_NAME_PAGE_LANGUAGE);
            mInitialUrl = bundle.getString(PARAM_NAME_URL);
            mTextZoom = bundle.getInt(PARAM_TEXT_ZOOM);
            mSite = (Site) bundle.getSerializable(PARAM_NAME_SITE);
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * parameters go through newInstance instead.
     */
    public WebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }

        // The VocabularyManager singleton is re-initialized with a new helper on every view
        // creation; a failure to open only logs, and later database calls are left to fail on
        // their own.
        mVocabularyDatabaseHelper = new VocabularyDBHelper(getContext());
        VocabularyManager.initializeInstance(mVocabularyDatabaseHelper);
        mVocabularyManager = VocabularyManager.getInstance();
        try {
            mVocabularyManager.openDatabase();
        } catch (Exception e) {
            Log.e(TAG, "VocabularyManager failed to open!", e);
        }

        // Arguments must be read before the web view is set up, because page language, text zoom
        // and the initial URL are applied right after.
        readBundle(getArguments());

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mRootLayout = (RelativeLayout) rootView.findViewById(R.id.rootLayout);
        mFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        mFab.setOnClickListener(mFabOnClickListener);

        mWebView = (SmartWebView) rootView.findViewById(R.id.webView);
        // Chrome client, web view client, JavaScript interface and download listener are attached
        // here, before any URL is loaded, so the first page already reports back.
        setupWebView(inflater, rootView, mWebView);
        mWebView.setOnScrollCallbacks(this);
        mWebView.setOnSelectionChangedCallback(this);

        mWebView.setPageLanguage(mPageLanguage);
        setTextZoom(mTextZoom);

        // Deferred until layout because scroll range and height are not known while the view is
        // being created.
        mWebView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        if (mInitialUrl != null) {
            // Progress 0 shows the bar and hides the button before the first load begins.
            onProgressChanged(0, getString(R.string.msg_loading));
            loadUrl(mInitialUrl);
        }

        //
        // Pop-up Dictionary Search View
        //
        mViewDicSearch = (DictionarySearchView) rootView.findViewById(R.id.viewDicSearch);
        // The fragment receives the dictionary view's search, load and save callbacks.
        mViewDicSearch.setCallbackContainer(this);
        mViewDicSearch.setParsable(true);

        //
        // Sliding Up Panel Layout
        //
        mLayoutSlidingUpPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.slidingLayout);
        // Expanded and anchored both count as open, collapsed and hidden as closed; onBackPressed
        // reads the resulting flag.
        mLayoutSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.d(TAG, "onPanelExpanded");
                mBottomExpanded = true;
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.d(TAG, "onPanelCollapsed");
                mBottomExpanded = false;
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.d(TAG, "onPanelAnchored");
                mBottomExpanded = true;
            }

            @Override
            public void onPanelHidden(View panel) {
                Log.d(TAG, "onPanelHidden");
                mBottomExpanded = false;
            }
        });

        // Called again now that mViewDicSearch exists, because setPageLanguage also sets the
        // dictionary language rule, which the earlier direct call on the web view could not do.
        setPageLanguage(mPageLanguage);

        // calculate height of dictionary view
        mDicSearchViewMaxHeight = (int) (AndroidUtil.getWindowSize(getActivity()).heightPixels * 0.33);
        // Covers a window size that yields under one pixel, e.g. a height of 2 gives (int) 0.66 =
        // 0.
        if (mDicSearchViewMaxHeight < 1) {
            mDicSearchViewMaxHeight = (int) getResources().getDimension(R.dimen.yg__bottom_bar_expanded_height);
        }

        // show usage guide
        Toast.makeText(getContext(), getString(R.string.msg_webview_quide), Toast.LENGTH_SHORT).show();

        // The usage toast above appears on every view creation, including after retained
        // re-creation.
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so its fields survive, while
        // onCreateView still rebuilds the views.
        setRetainInstance(true);
    }

    /**
     * The web view always gets the language, but a null language skips the dictionary rule; the
     * rule translates from the page language into the user's language.
     */
    public void setPageLanguage(String pageLanguage) {
        mPageLanguage = pageLanguage;
        mWebView.setPageLanguage(pageLanguage);

        if (pageLanguage != null) {
            String sourceLanguage = mPageLanguage;
            String targetLanguage = AndroidUtil.getUserLanguage(getContext());
            mViewDicSearch.setDictionaryLanguageRule(sourceLanguage, targetLanguage);
        }
    }

    public void setSite(Site site) {
        this.mSite = site;
    }

    /**
     * Sets up full-screen video by giving the chrome client both the normal layout and the video
     * layout plus a loading view, then attaches the fragment to every web view callback source.
     */
    private void setupWebView(LayoutInflater inflater, View rootView, SmartWebView webView) {
        View nonVideoLayout = rootView.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) rootView.findViewById(R.id.videoLayout);
        //noinspection ConstantConditions
        View loadingView = inflater.inflate(R.layout.view_loading_video, null);
        // Init the chrome client
        mWebChromeClient = new SmartWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        // Set listener for full-screen
        mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering full screen sets both the fullscreen and keep-screen-on window flags,
                // and leaving clears both with AND-NOT; low profile dims the system bars from Ice
                // Cream Sandwich on.
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });
        // The web view client is not created here but fetched from the SmartWebView, and only gets
        // the fragment as its callback target.
        mWebChromeClient.setCallbackContainer(this);
        webView.setWebChromeClient(mWebChromeClient);
        SmartWebViewClient webViewClient = webView.getWebViewClient();
        webViewClient.setCallbackContainer(this);

        SmartJavascriptInterface sji = new SmartJavascriptInterface(this);
        // Page scripts reach the interface under the name getInterfaceName returns; findWords
        // relies on it to get the page HTML back.
        webView.addJavascriptInterface(sji, sji.getInterfaceName());
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Without permission the download is dropped after the request dialog is
                // triggered, so the user has to start it again once permission is granted.
                if (hasStoragePermission() == false) {
                    return;
                }

                Toast.makeText(getContext(), "Downloading file...", Toast.LENGTH_LONG).show();
                // DownloadManager 생성
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename); //Download
                // "download" is the value of Context.DOWNLOAD_SERVICE.
                DownloadManager dm = (DownloadManager) getActivity().getSystemService("download");
                dm.enqueue(request);
            }
        });
    }

    /**
     * Runtime permissions exist only from Marshmallow on, so older releases always return true; a
     * missing grant starts a request with request code 1 and returns false at once, without
     * waiting for the answer.
     */
    private boolean hasStoragePermission() {

        boolean hasPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "You have WRITE_EXTERNAL_STORAGE permission");
            } else {
                hasPermission = false;
                Log.d(TAG, "You have asked for WRITE_EXTERNAL_STORAGE permission");
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.d(TAG, "You already have the permission");
        }

        return hasPermission;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "*** onResume");
        super.onResume();
        // resumeTimers restarts JavaScript timers for every WebView in the process, not just this
        // one.
        mWebView.resumeTimers();
        mWebView.onResume();
        mViewDicSearch.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "*** onPause");
        super.onPause();
        // The same public WebView.onPause is invoked by reflection here and then directly below;
        // pauseTimers pauses JavaScript timers for every WebView in the process.
        callHiddenWebViewMethod("onPause");
        mWebView.pauseTimers();
        mWebView.onPause();
        mViewDicSearch.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "*** onStop");
        super.onStop();
        // Pauses the web view again on stop so media and scripts stay paused once the fragment is
        // no longer visible.
        callHiddenWebViewMethod("onPause");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "*** onDestroy");

        // The database is closed before super.onDestroy and before the views are released.
        mVocabularyManager.closeDatabase();

        super.onDestroy();
        releaseMemory();
    }

    /**
     * Detaches every listener and client before destroying the web view, then nulls the view
     * fields; after this, only the methods that check mWebView for null can still be called.
     */
    private void releaseMemory() {

        mRootLayout.removeAllViews();

        if (mWebView != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // Same Jelly Bean split as in the listener itself, for the case where no layout
                // pass ran and the listener is still registered.
                mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            } else {
                mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }

            mWebView.stopLoading();
            mWebView.setTag(null);
            mWebView.clearHistory();
            // Clients are cleared before destroy so no callback reaches this fragment during
            // teardown.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        if (mViewDicSearch != null) {
            mViewDicSearch.onDestroy();
        }

        if (mLayoutWebViewContainer != null) {
            mLayoutWebViewContainer.removeAllViews();
        }

        if (mWebChromeClient != null) {
            mWebChromeClient.setOnToggledFullscreen(null);
        }

        if (mLayoutSlidingUpPanel != null) {
            mLayoutSlidingUpPanel.setPanelSlideListener(null);
            mLayoutSlidingUpPanel.removeAllViews();
        }

        mGlobalLayoutListener = null;

        mLayoutSlidingUpPanel = null;
        mLayoutWebViewContainer = null;
        mProgressBar = null;

        mVocabularyManager = null;

        mLinguisticContext = null;

        mWebView = null;
        mWebChromeClient = null;
        mViewDicSearch = null;
    }

    /**
     * Tries, in order, to close an open panel, to let the chrome client leave full-screen video,
     * and to go back in history; it returns true only when none of these applies, i.e. for a page
     * with no history.
     */
    @Override
    public boolean onBackPressed() {

        boolean handled = false;

        Log.d(TAG, "onBackPressed: mBottomExpanded = " + mBottomExpanded);

        if (mBottomExpanded) {
            collapseDictionarySearchView();
            mBottomExpanded = false;
        } else {

            if (mWebChromeClient.onBackPressed() == false) {
                if (mWebView.canGoBack()) {
                    // Clears the current URL before going back; onPageStarted then sets it to the
                    // page being returned to.
                    initialize(null);
                    mWebView.goBack();

                    if (mViewDicSearch != null) {
                        collapseDictionarySearchView();
                    }
                } else {
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Hidden WebView Methods를 call하기 위해.
     */
    private void callHiddenWebViewMethod(String name) {
        if (mWebView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(mWebView);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPageStarted(String url) {
        // The Chrome error page URL is skipped so mCurrentUrl keeps the failed page's address,
        // which reload then retries.
        if (url.equalsIgnoreCase("data:text/html,chromewebdata") == false) {
            initialize(url);
        }
        onProgressChanged(0, getString(R.string.msg_loading));
        this.collapseDictionarySearchView();

        // Needs setCallbackContainer to have been called with a live host, since get() is
        // dereferenced directly.
        mCallbackRef.get().onPageStarted(url);
        // Allows the button to reappear on the new page.
        mFoundWords = false;
    }

    @Override
    public void onPageFinished(String url) {
        try {
            if (mSite != null) {
                Site site = this.mSite;
                String strJsonText = site.getJsonText();

                if (strJsonText != null && strJsonText.trim().equals("") == false) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<Map<String, Object>>() {}.getType();
                    Map<String, Object> mapData = gson.fromJson(strJsonText, type);
                    if (mapData.containsKey("javascriptsOnPageFinished")) {
                        ArrayList<String> listJavascriptOnPageFinished =
                                (ArrayList<String>) mapData.get("javascriptsOnPageFinished");
                        for(String javascript : listJavascriptOnPageFinished) {
                            Log.d(TAG, "*** onPageFinished: " + javascript);
                            mWebView.loadUrl(javascript);
                        }
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        mCallbackRef.get().onPageFinished(url);
    }

    /**
     * Any page whose language is not "en", null included, always hides the button. For "en", while
     * no words are found yet, a request to show is held back until loading ends: progress 60 with
     * VISIBLE gives INVISIBLE, and progress 100 gives VISIBLE. Once words are found, the button is
     * not touched.
     */
    public void setFabVisibility(int visibility) {
        if (mFab != null && "en".equals(mPageLanguage) == false) {
            mFab.setVisibility(View.INVISIBLE);
        } else if (mFab != null) {
            if (mFoundWords == false) {
                if (mProgressState < 100 && visibility == View.VISIBLE) {
                    mFab.setVisibility(View.INVISIBLE);
                } else {
                    mFab.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Runs a script that sends the current URL and the page's whole HTML to the JavaScript
     * interface; String.valueOf turns a null URL into the text "null".
     */
    public void findWords() {
        String javascriptProcessHtml = "javascript:window.Android.findWords("
                + toJavascriptStringLiteral(String.valueOf(mCurrentUrl))
                + ", document.getElementsByTagName('html')[0].innerHTML);";
        mWebView.loadUrl(javascriptProcessHtml);
        setFabVisibility(View.INVISIBLE);
    }

    private static String toJavascriptStringLiteral(String value) {
        // javascript: URL은 percent-decoding 되므로 '%'도 escape 한다.
        return new Gson().toJson(value).replace("%", "\\u0025");
    }

    @Override
    public void sjiFindWords(String url, String htmlBody) {

        Log.d(TAG, "*** body = " + htmlBody);

        Map<String, String> mapWordsToHighlight = new HashMap<String, String>();

        //
        // javascript:highlightWords()를 호출하여 단어들을 highlighting 한다.
        //
        final String javascriptHighlightWords =
                String.format(Locale.US, "javascript:highlightWords('%s');", new Gson().toJson(mapWordsToHighlight));

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(javascriptHighlightWords);
                mFoundWords = true;
            }
        });
    }

    public void clearWordsHighlighting() {
        //
        // javascript:removeHighlighting()를 호출하여 단어들의 highlighting을 제거한다.
        //
        if (mWebView != null) {
            // Both clear helpers are no-ops after releaseMemory, since they check mWebView.
            final String clearScannedWordJsUrl = String.format(Locale.US, "javascript:removeHighlighting();");
            mWebView.loadUrl(clearScannedWordJsUrl);
        }
    }

    public void clearWordCaptions() {
        //
        // javascript:removeWordCaptions()를 호출하여 단어들의 caption을 제거한다.
        //
        if (mWebView != null) {
            final String clearScannedWordJsUrl = String.format(Locale.US, "javascript:removeWordCaptions();");
            mWebView.loadUrl(clearScannedWordJsUrl);
        }
    }

    @Override
    public void shouldOverrideUrlLoading(String url) {
        Log.d(TAG, "**** shouldOverrideUrlLoading: " + url);

        if (mSite != null) {
            EcommerceItem event = new EcommerceItem();
            event.setSku(url);
            event.setName(getPageTitle());
            event.setCategory(String.valueOf(mSite.getCategoryId()));
            event.setBrand(String.valueOf(mSite.getId()));
            event.setLink(url);

            getTorvodorTracker().trackScreenView(event, "/", SCREEN_NAME);
        }

        mCallbackRef.get().shouldOverrideUrlLoading(url);
    }

    @Override
    public void onProgressChanged(final int progress, String progressMessage) {
        // Values are stored before posting, and the runnable reads the fields when it runs, so it
        // shows the latest progress rather than this call's.
        mProgressState = progress;
        mProgressMsg = progressMessage;
        if (mCallbackRef != null && mCallbackRef.get() != null) {
            mCallbackRef.get().onProgressChanged(progress, progressMessage);
        }

        // Skipped entirely while the fragment has no activity; the host callback above still runs.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mProgressBar.setProgress(mProgressState);
                    // The secondary bar leads by 25, e.g. 40 gives 65; at 100 it is 125, which
                    // ProgressBar clamps to its maximum.
                    mProgressBar.setSecondaryProgress(mProgressState + 25);
                    if (mProgressState == 0) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        // Brought to front so the bar draws above the web view.
                        mProgressBar.bringToFront();
                    }

                    if (mProgressState < 100) {
                        setFabVisibility(View.INVISIBLE);
                    }

                    if (mProgressState == 100) {
                        mProgressBar.setVisibility(View.GONE);
                        setFabVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        Log.d(TAG, "*** onReceivedTitle = " + title);
        mTitle = title;
    }

    /**
     * Stores url even when null; normalizeUrl returns its input unchanged, so mNormalizedUrl
     * follows url, except that a case-insensitive match keeps the old spelling. mParsable is reset
     * for the new page.
     */
    public void initialize(String url) {
        mCurrentUrl = url;
        String normalizedUrl = normalizeUrl(url);
        if (mNormalizedUrl == null || mNormalizedUrl.equalsIgnoreCase(normalizedUrl) == false) {
            mNormalizedUrl = normalizedUrl;
        }
        mParsable = false;
    }

    public void reload() {
        Log.d(TAG, "*** reloaded:::url = " + mCurrentUrl);
        // Loads the stored URL again when one exists; otherwise it asks the page itself to reload.
        if (mCurrentUrl != null) {
            mWebView.loadUrl(mCurrentUrl);
        } else {
            mWebView.loadUrl("javascript:" + "window.location.reload(true)");
        }
    }

    public void stopLoading() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        // Marking progress as 100 lets setFabVisibility show the button again after a cancelled
        // load.
        mProgressState = 100;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void clearHistory() {
        if (mWebView != null) {
            mWebView.clearHistory();
        }
    }

    private String normalizeUrl(String url) {
        return url;
    }

    public String getPageTitle() {
        // Prefers the title from onReceivedTitle unless it is blank, and falls back to the web
        // view's own title.
        return (mTitle != null && mTitle.trim().equals("") == false) ? mTitle : mWebView.getTitle();
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    @Override
    public void onScrollChanged(int pixel) {
        // Fraction of the scrollable range: 500 pixels of a 2000 pixel range gives 0.25 and sets
        // the flag; 0 leaves the flag as it was.
        float cumulativeY = ((float) pixel / (float) mMaxScrollY);
        if (cumulativeY > 0.0) {
            mScrollChanged = true;
        }
        mScrollY = pixel;
    }

    @Override
    public void onScrollDownMotionEvent(float y) {
    }

    @Override
    public void onScrollMoveMotionEvent(float y) {
        float dy = mCurScrollY - y;

        if (mCurScrollY > 0 && dy < -5) {
        } else if (mCurScrollY > 0 && dy > 5) {
        }
        mCurScrollY = y;
    }

    @Override
    public void onScrollUpMotionEvent(float y) {
        // Lifting the finger resets the last pointer position to -1.
        mCurScrollY = -1;
    }

    protected float mCurScrollY = -1;

    @Override
    public void onScrollCancelMotionEvent(float y) {
        mScrollChanged = false;
    }

    @Override
    public void onDictionarySearchOptionChanged(int searchOption, DictionarySite dicOption) {
        // Stored so onSelectionChanged knows whether to search at once or to append an idiom
        // keyword.
        mDictionarySearchOption = searchOption;
        // A sentence search selects whole sentences; every other option selects single words.
        if (searchOption == DictionarySearchView.SENTENCE_SEARCH) {
            mWebView.setSelectionMode("sentence");
        } else {
            mWebView.setSelectionMode("word");
        }
    }

    @Override
    public void onDictionarySearched(int searchOption, DictionarySite dicOption, String url, String originalWord,
            String search, boolean typewritten) {
        // A typed search has no page selection behind it, so the selection context is dropped and
        // not logged or saved with it.
        this.expandDictionarySearchView();
        if (typewritten) {
            mLinguisticContext = null;
        }

        // Clears the previous definition; onDictionaryPageLoaded fills it again only if the new
        // entry has one.
        mViewDicSearch.setDefinitionEditText("");

        Map<String, Object> mapEventLabel = new HashMap<String, Object>();

        Gson gson = new Gson();
        // The event label starts from the selection context's JSON fields, except for sentence
        // searches, and then adds query, languages, dictionary id and page URL; the action is
        // "dictionarySearch_" followed by the option number.
        if (mLinguisticContext != null && searchOption != DictionarySearchView.SENTENCE_SEARCH) {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            mapEventLabel = gson.fromJson(mLinguisticContext, type);
        }

        mapEventLabel.put("query", originalWord);
        mapEventLabel.put("sl", dicOption.getSourceLanguage());
        mapEventLabel.put("tl", dicOption.getTargetLanguage());
        mapEventLabel.put("dic", dicOption.getId());
        mapEventLabel.put("src", getUrl());

        String eventLabel = gson.toJson(mapEventLabel);

        getTorvodorTracker().trackEvent(SCREEN_NAME, "dictionarySearch_" + searchOption, eventLabel);
    }

    @Override
    public void onDictionaryPageLoaded(final int searchOption, final DictionarySite dicOption, String url, String originalWord,
            String search, String docType, String doc, Vocabulary dicVoca) {

        if (dicVoca != null) {
            if (dicVoca.getDefinition() != null && dicVoca.getDefinition().equals("") == false) {
                final String definition = dicVoca.getDefinition();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mViewDicSearch.setDefinitionEditText(definition);
                    }
                });
            }
        }

        mSearchedWord = search;
    }

    @Override
    public boolean onDictionarySaved(int searchOption, DictionarySite dicOption, String url, String originalWord,
            String search, Vocabulary word) {

        boolean saved = false;
        // Sentence searches are never saved as vocabulary.
        if (searchOption != DictionarySearchView.SENTENCE_SEARCH) {
            if (word != null) {

                // originalWord is what saveVocabulary compares against the last searched word.
                word.setWord(originalWord);
                word.setLinguisticContext(mLinguisticContext);
                word.setDictionarySearchSite(dicOption.getId());
                word.setDictionarySearchUrl(url);
                word.setSourceChannelType(1);
                if (mSite != null) {
                    word.setSourceChannelId(mSite.getId());
                }
                word.setSourceContentType("web");
                word.setSourceContentUrl(mCurrentUrl);

                if (mSite != null) {
                    word.setAttribute("sourceChannelId", mSite.getId());
                }
                word.setAttribute("sourceChannelType", 1);
                word.setAttribute("sourceContentType", "web");

                if (word.containsAttributeKey("definitions")) {
                    Map<String, Object> mapJson = new HashMap<String, Object>();
                    mapJson.put("definitions", word.getAttribute("definitions"));
                    word.setJsonText(new Gson().toJson(mapJson));
                }

                long currUtcTime = DateUtil.getUTCDateTime().getMillis();
                word.setCreatedAt(currUtcTime);
                word.setUpdatedAt(currUtcTime);
                word.setUploadedAt(currUtcTime);

                saved = saveVocabulary(word);
            }
        }

        return saved;
    }

    @Override
    public void onAudioRecordButtonClick(String word) {

    }

    /**
     * Shows the limit that was reached; OK only dismisses the dialog.
     */
    protected void showVocabularySizeExceedWarnDialog(int vocabularySize) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_title_vocab_size_exceed)
                .setMessage(getString(R.string.dialog_message_vocab_size_exceed, vocabularySize));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void expandDictionarySearchView() {
        // Opens the panel to 23% only when it is fully closed, so a panel the user already moved
        // is left alone.
        if (mLayoutSlidingUpPanel.getSlideOffset() == 0.0f) {
            mLayoutSlidingUpPanel.smoothSlideTo(0.23f, 0);
        }
    }

    protected void collapseDictionarySearchView() {
        // Slides fully closed; the panel listener then clears mBottomExpanded.
        mLayoutSlidingUpPanel.smoothSlideTo(0.0f, 0);
    }

    @Override
    public void onSelectionChanged(String search, String linguisticContext) {
        mSearch = search;
        mLinguisticContext = new String(linguisticContext);

        Log.d(TAG, "*** searchDictionary:::search = " + search);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An idiom search appends the selection to the search box instead of searching
                // immediately. A sentence search switches selection to sentence mode in
                // onDictionarySearchOptionChanged.
                if (mDictionarySearchOption == DictionarySearchView.IDIOM_SEARCH) {
                    expandDictionarySearchView();
                    mViewDicSearch.appendSearchKeyword(mSearch);
                } else {
                    mViewDicSearch.search(mSearch, false);
                }
            }
        });
    }

    public void loadUrl(String url) {
        // Recording the URL before loading means reload and the saved source URL refer to it even
        // if onPageStarted never fires.
        mCurrentUrl = url;
        mWebView.loadUrl(url);
    }

    public void setTextZoom(int textZoom) {
        // textZoom is a percentage, where 100 means unscaled.
        AndroidUtil.setWebViewTextZoom(mWebView, textZoom);
    }

    private static VocabularySvcApi getVocabularyServiceEndpoint(Context context) {
        VocabularySvcApi svc = null;
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            svc = VocabularySvc.init(context, apiSvcUrl);
        }
        return svc;
    }

    /**
     * Saves to the local database only the word that was last searched. The limit comes from the
     * "conf" preferences; with no stored value the default 0 makes currentVocabSize >= 0 true, so
     * the dialog shows and nothing is saved. Returns false on every early exit and on any
     * exception.
     */
    protected boolean saveVocabulary(Vocabulary vocabulary) {

        boolean saved = false;

        // only save the word that was last searched
        if (vocabulary.getWord() == null || vocabulary.getWord().equals(mSearchedWord) == false) {
            return saved;
        }

        try {
            int currentVocabSize = mVocabularyManager.getVocabularySize();
            int maxVocabSize = AndroidUtil.getSharedPreferenceInt(getContext(), "conf",
                    "maxVocabularySize", 0);

            Log.d(TAG, "*** currentVocabSize = " + currentVocabSize + ", maxVocabSize = " + maxVocabSize);

            // check if vocabulary size limit exceeded
            if (currentVocabSize >= maxVocabSize) {
                showVocabularySizeExceedWarnDialog(maxVocabSize);
                saved = false;
                return saved;
            }

            // The lookup key is both languages, the word and the source URL, so the same word from
            // another page becomes a new entry.
            Vocabulary existEntry = mVocabularyManager.findByWordAndSourceContentUrl(vocabulary.getSourceLanguage(),
                    vocabulary.getTargetLanguage(), vocabulary.getWord(), vocabulary.getSourceContentUrl());

            if (existEntry == null) {
                mVocabularyManager.addVocabularyEntry(vocabulary);
                mPrevSavedWord = vocabulary.getWord();
                Toast.makeText(getContext(), getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Taking over the existing id makes the update replace that row instead of adding
                // a duplicate.
                vocabulary.setId(existEntry.getId());
                mVocabularyManager.updateVocabularyEntry(vocabulary);
                mPrevSavedWord = vocabulary.getWord();
                Toast.makeText(getContext(), getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return saved;
        }
        // saved is set to true only when the try block completed. The early returns above,
        // including the one for a failed database write, report false.
        saved = true;

        return saved;
    }

    private void saveVocabularyToServer(final Vocabulary vocabulary) {
        UserSession userSession = UserSessionManager.getInstance(getContext()).getSession();
        VocabularySvcApi svc = getVocabularyServiceEndpoint(getContext());

        if (svc != null) {
            User user = userSession.getUser(getContext());
            long userId = user.getId();
            String deviceId = user.getUserDevice().getDeviceId();
            vocabulary.setUserId(userId);
            Call<ResponseResources<Map<String, Object>>> call =
                    svc.insertVocabularyEntry(userId, deviceId, vocabulary);
            call.enqueue(new Callback<ResponseResources<Map<String, Object>>>() {
                @Override
                public void onResponse(Response<ResponseResources<Map<String, Object>>> response) {
                    if (response.isSuccess()) {

                        ResponseResources<Map<String, Object>> result = response.body();
                        Map<String, Object> content = result.getContent();
                        Map<String, Object> metadata = result.getMetadata();

                        String responseCode = (String) metadata.get("responseCode");
                        String responseMessage = (String) metadata.get("responseMessage");
                        if (responseCode != null && responseCode.equals("almostFullSize")) {
                            Toast.makeText(getContext(), responseMessage, Toast.LENGTH_SHORT).show();
                        } else if (responseCode != null && responseCode.equals("exceedMaxSize")) {
                            Toast.makeText(getContext(),
                                    getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                                    Toast.LENGTH_SHORT).show();
                            mPrevSavedWord = vocabulary.getWord();
                            Toast.makeText(getContext(), responseMessage, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getResources()
                                            .getString(R.string.msg_saved_word, vocabulary.getWord()),
                                    Toast.LENGTH_SHORT).show();
                            mPrevSavedWord = vocabulary.getWord();
                        }
                    } else {
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException e) {
                            // do nothing
                        }

                        mVocabularyManager.addVocabularyEntry(vocabulary);

                        Toast.makeText(getContext(), getResources()
                                        .getString(R.string.msg_saved_word, vocabulary.getWord()),
                                Toast.LENGTH_SHORT).show();
                        mPrevSavedWord = vocabulary.getWord();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + error.getMessage(), error);
                    mVocabularyManager.addVocabularyEntry(vocabulary);

                    Toast.makeText(getContext(), getResources()
                                    .getString(R.string.msg_saved_word, vocabulary.getWord()),
                            Toast.LENGTH_SHORT).show();
                    mPrevSavedWord = vocabulary.getWord();
                }
            });
        }
    }

}
