/*
 * Turns touches on a web page into calls to injected selection scripts, and turns the scripts'
 * callbacks back into Java selection state. The touch listener converts each event's pixel
 * position into page coordinates and starts a script-side touch on every down. It tracks movement
 * to tell drags from taps, and on a tap with no long press it asks the page to select the word
 * under the finger. The page reports back through the registered JavaScript interface:
 * tsjiSelectionChanged parses the bounds, stores range and text, and passes non-blank text to a
 * weakly held listener. Asset scripts and stylesheets are inlined as Base64, and
 * SmartWebViewClient triggers that after each page finishes.
 */
package com.torvodor.android.reader.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvodor.android.lib.webkit.VideoEnabledWebView;
import com.torvodor.android.reader.webview.action.QuickAction;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartWebView extends VideoEnabledWebView
        implements TextSelectionJavascriptInterfaceListener, View.OnTouchListener, View.OnLongClickListener,
        QuickAction.OnDismissListener {

    private static final String TAG = SmartWebView.class.getSimpleName();
    /**
     * Both listeners are held weakly so the view does not keep its owner alive, and get() may
     * return null once the owner is collected.
     */
    private WeakReference<OnSelectionChangedCallback> mOnSelectionChangedCallbackRef;
    private WeakReference<OnScrollCallbacks> mOnScrollCallbacksRef;
    /**
     * Selection rectangle in view pixels, rebuilt by handleSelection from the page's JSON bounds.
     */
    protected Rect mSelectionBounds = null;
    protected Region mLastSelectedRegion = null;
    protected String mSelectedRange = "";
    protected String mSelectedText = "";
    protected String mLinguisticContext = "";
    protected TextSelectionJavascriptInterface mTextSelectionJSInterface = null;
    protected boolean mContextMenuVisible = false;
    protected int mContentWidth = 0;
    /**
     * Current horizontal scroll offset in pixels, kept at zero or above and added to touch x on
     * Lollipop and later.
     */
    private int mHorizontalScrollMove;
    /**
     * First argument of the script's longTouch call; it can be changed with setSelectionMode.
     */
    private String mSelectionMode = "word";
    private String mPageLanguage = "en";
    private SmartWebViewClient mWebViewClient;
    /**
     * Gesture state: mScrolling is set once a drag passes the threshold or a long click fires, and
     * mLongTouched only by a long click; both are cleared again on up and down.
     */
    private boolean mScrolling = false;
    private float mScrollDiffY = 0.0f;
    private float mLastTouchY = 0.0f;
    private float mScrollDiffX = 0.0f;
    private float mLastTouchX = 0.0f;
    protected boolean mLongTouched = false;
    /**
     * Starts as the screen density and is replaced by the WebView zoom scale whenever the client
     * reports a scale change.
     */
    private float mScale = getResources().getDisplayMetrics().density;

    public SmartWebView(Context context) {
        super(context);
        setup();
    }

    public SmartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SmartWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Filled by the static block below through reflection; if the class or field lookup throws,
     * the exception is swallowed and the field stays null, so releaseMemory skips it.
     */
    private static Field sConfigCallback;
    static {
        try {
            Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            sConfigCallback = browserFrameClass.getDeclaredField("sConfigCallback");
            sConfigCallback.setAccessible(true);
        } catch (Exception e) {

        }
    }

    public void setPageLanguage(String language) {
        mPageLanguage = language;
    }

    @Override
    public void destroy() {
        super.destroy();

        // Avoid memory leaks.
        releaseMemory();
    }

    /**
     * Sets the reflected static field to null (target null because it is static) and drops every
     * reference this view holds; after this mSelectedText is null, which tsjiSelectionChanged
     * checks before forwarding.
     */
    private void releaseMemory() {
        try {
            if (sConfigCallback != null) {
                sConfigCallback.set(null, null);
            }
        } catch (Exception e) {
            // A failed reflective write is rethrown unchecked, so it propagates out of destroy.
            throw new RuntimeException(e);
        }

        mOnSelectionChangedCallbackRef = null;
        mOnScrollCallbacksRef = null;
        mTextSelectionJSInterface = null;
        mSelectionBounds = null;
        mLastSelectedRegion = null;
        mSelectedRange = null;
        mSelectedText = null;
        mSelectionMode = null;
    }

    public void setSelectionMode(String mode) {
        mSelectionMode = mode;
    }

    @Override
    public SmartWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    public void setOnSelectionChangedCallback(OnSelectionChangedCallback callbacks) {
        mOnSelectionChangedCallbackRef = new WeakReference<>(callbacks);
    }

    public void setOnScrollCallbacks(OnScrollCallbacks callbacks) {
        mOnScrollCallbacksRef = new WeakReference<>(callbacks);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollCallbacksRef != null) {
            mOnScrollCallbacksRef.get().onScrollChanged(t);
        }
        // Negative or zero offsets are stored as 0, so the touch handler only adds a shift when
        // the page is scrolled right.
        if (l > 0) {
            mHorizontalScrollMove = l;
        } else {
            mHorizontalScrollMove = 0;
        }
    }

    /**
     * Called by SmartWebViewClient.onScaleChanged so touch and bounds conversions use the current
     * zoom.
     */
    public void onScaleChanged(float oldScale, float newScale) {
        mScale = newScale;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Context context = getContext().getApplicationContext();
        Log.d(TAG, "*** scale(getScale) == " + getScale() + ", getDensityIndependentValue = " + getDensityIndependentValue(getScale(), context));
        Log.d(TAG, "*** scale == " + mScale + ", getDensityIndependentValue = " + getDensityIndependentValue(mScale, context));
        // Both operands are divided by the same dpi/160 factor, so it cancels and xPoint is
        // event.getX() / mScale; for example at 320 dpi, x 300 px and scale 2 this is
        // (300/2)/(2/2) = 150 page units.
        float xPoint = getDensityIndependentValue(event.getX(),context) / (getDensityIndependentValue(mScale,context));
        float yPoint = getDensityIndependentValue(event.getY(),context) / (getDensityIndependentValue(mScale,context));
        float xPointOriginal = xPoint;
        float yPointOriginal = yPoint;
        // The scroll offset is converted the same way and added on Lollipop and later; an offset
        // of 200 px at scale 2 adds 100 units.
        if (mHorizontalScrollMove > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float xScrollMove = getDensityIndependentValue(mHorizontalScrollMove, context) / (getDensityIndependentValue(mScale, context));
            xPoint += xScrollMove;
        }
        Log.d(TAG, String.format("*** onTouch: event.getX() = %s, event.getY() = %s)",
                event.getX(), event.getY()));
        Log.d(TAG, String.format("*** onTouch: xPoint = %s -> xPointMoved = %s, yPoint = %s -> yPointMoved = %s)",
                xPointOriginal, xPoint, yPointOriginal, yPoint));


        // Fetched once per event; the listener may be unset or already collected, so it is
        // null-checked before each use.
        OnScrollCallbacks scrollCallbacks = mOnScrollCallbacksRef != null ? mOnScrollCallbacksRef.get() : null;
        // event detected: touch down
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (scrollCallbacks != null) scrollCallbacks.onScrollDownMotionEvent(event.getY());
            mLastTouchX = xPoint;
            mLastTouchY = yPoint;
            // Every down starts a script-side touch at the page point, before it is known whether
            // the gesture is a tap, drag or long press.
            startSelectionMode(xPoint, yPoint);
            if (mLongTouched) {
                mLongTouched = false;
            }
            // Reset per gesture; an earlier long click must not suppress this gesture's tap.
            mScrolling = false;
        }
        // event detected: touch up
        else if (event.getAction() == MotionEvent.ACTION_UP) {

            if (scrollCallbacks != null) scrollCallbacks.onScrollUpMotionEvent(event.getY());

            // On a plain tap, clear the selection and select the word
            // under the touch point.
            if (!mScrolling && !mLongTouched) {

                mScrolling = false;
                mLongTouched = false;

                // The old selection is cleared before a new word is selected, so a tap elsewhere
                // replaces it.
                endSelectionMode();

                WebView.HitTestResult result = null;

                // If getHitTestResult throws, the error is logged and result stays null, which
                // falls to the else branch and still selects the word.
                try {
                    result = getHitTestResult();
                } catch (NoSuchMethodError ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }

                // Perform word selection by default
                if (result != null) {

                    String extra = result.getExtra();
                    Log.i(TAG, "hitResult type = " + result.getType() + ", hitResult extra = " + extra);
                    // Selects only when the hit has no known type, such as a link or image, and
                    // its extra text holds no "<script".
                    if (result.getType() == HitTestResult.UNKNOWN_TYPE && (extra == null || !extra.contains("<script"))) {
                        // Passes the selection mode and the page language as quoted string
                        // arguments to the injected selection script.
                        loadUrl("javascript:android.selection.longTouch(" +
                                "'" + mSelectionMode + "'," +
                                "'" + mPageLanguage + "');");
                    }
                } else {
                    Log.i(TAG, "hitResult = " + result);
                    loadUrl("javascript:android.selection.longTouch(" +
                            "'" + mSelectionMode + "'," +
                            "'" + mPageLanguage + "');");
                }
            }

            // Drag totals and flags are reset on every up, tap or not, so the next gesture starts
            // from zero.
            mScrollDiffX = 0.0f;
            mScrollDiffY = 0.0f;
            mScrolling = false;
            mLongTouched = false;

        }
        // event detected: move touch detected
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            if (scrollCallbacks != null) scrollCallbacks.onScrollMoveMotionEvent(event.getY());

            // Movement accumulates across move events since the last down, so slow drags still add
            // up.
            mScrollDiffX += (xPoint - mLastTouchX);
            mScrollDiffY += (yPoint - mLastTouchY);
            mLastTouchX = xPoint;
            mLastTouchY = yPoint;

            // The threshold is 10 page units, which is 10 × mScale pixels, so at scale 2 a drag of
            // more than 20 px in either axis counts as scrolling.
            mScrolling = (Math.abs(mScrollDiffX) > 10.0f || Math.abs(mScrollDiffY) > 10.0f);
            Log.d(TAG, "*** mScrolling = " + mScrolling + ", mScrollDiffX = " + mScrollDiffX + ", mScrollDiffY = " + mScrollDiffY);
        }
        // event detected: touch cancelled
        else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (scrollCallbacks != null) scrollCallbacks.onScrollCancelMotionEvent(event.getY());
        }

        // Returning false leaves the event to the WebView, which keeps scrolling and long-click
        // detection working.
        return false;
    }

    /**
     * Marks both flags so the following up skips tap selection; returning false lets default
     * long-press handling continue.
     */
    @Override
    public boolean onLongClick(View v) {
        mScrolling = true;
        mLongTouched = true;
        return false;
    }

    /**
     * Run by every constructor, after the superclass constructor, so the view is fully configured
     * before any content loads.
     */
    protected void setup() {
        // Prepare and attach WebViewClient
        mWebViewClient = new SmartWebViewClient();
        setWebViewClient(mWebViewClient);

        setOnLongClickListener(this);
        setOnTouchListener(this);

        WebSettings settings = getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Plugin state, render priority and app cache size are only set below Jelly Bean MR2.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);

        /* Cache */
        settings.setAppCacheEnabled(true);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setAppCacheMaxSize(1024 * 1024 * 8); // 8MB
        }

        // Overlay scrollbars on the content
        setVerticalScrollbarOverlay(true);
        setHorizontalScrollbarOverlay(true);

        // Disable the zoom buttons
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }

        // Remote content debugging is turned on only for builds flagged debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }

        getSettings().setDatabaseEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }

        // setZoomEnabled(false) also turns off overview mode and wide viewport; the two lines
        // below turn those back on, so the final state is zoom off with overview mode and wide
        // viewport on.
        setZoomEnabled(false);
        setInitialScale(1);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        // Prepare text selection support - add the JSI and an empty selected Region
        mTextSelectionJSInterface = new TextSelectionJavascriptInterface(this);
        // The scripts call back into this view through the interface under the name it reports;
        // the tsji methods below receive those calls.
        addJavascriptInterface(mTextSelectionJSInterface, mTextSelectionJSInterface.getInterfaceName());
        // An empty region rather than null marks that nothing has been selected yet.
        Region region = new Region();
        region.setEmpty();
        mLastSelectedRegion = region;
    }

    public void setZoomEnabled(boolean enableZoom) {
        getSettings().setLoadWithOverviewMode(enableZoom);
        getSettings().setUseWideViewPort(enableZoom);
        getSettings().setSupportZoom(enableZoom);
        getSettings().setBuiltInZoomControls(enableZoom);
    }

    /**
     * Each file is appended as a new script element in this order, so later files can use what
     * earlier ones define.
     */
    public void injectJavascriptFiles() {
        injectJavascriptFile("js/rangy-1.2.1/rangy-core.js");
        injectJavascriptFile("js/rangy-1.2.1/rangy-serializer.js");
        injectJavascriptFile("js/hilitor-utf8.js");
        injectJavascriptFile("js/android.selection.js");
        injectJavascriptFile("js/jpntext.js");
    }

    public void startSelectionMode(float xPoint, float yPoint) {
        // Locale.US keeps the decimal point as '.', since a locale comma would split each float
        // into two JavaScript arguments.
        String urlPayload = String.format(Locale.US, "javascript:android.selection.startTouch(%f, %f);", xPoint, yPoint);
        loadUrl(urlPayload);
    }

    public void endSelectionMode() {
        String urlPayload = String.format(Locale.US, "javascript:android.selection.clearSelection();");
        loadUrl(urlPayload);
    }

    @Override
    public void onDismiss() {
        mContextMenuVisible = false;
    }

    @Override
    public void tsjiJSError(String errorMessage) {
        Log.e(TAG, "JSError: " + errorMessage);
    }

    /**
     * Intentionally empty: nothing happens on the Java side when the script starts selecting.
     */
    @Override
    public void tsjiStartSelectionMode() {

    }

    @Override
    public void tsjiEndSelectionMode() {
        endSelectionMode();
    }

    @Override
    public void tsjiSelectionChanged(String range, String word, String linguisticContext,
                                     String handleBounds, String menuBounds) {

        // handleSelection runs first so mSelectedText holds the new word before the check below;
        // the menu bounds result is not kept.
        handleSelection(range, word, handleBounds);
        getContextMenuBounds(menuBounds);
        mLinguisticContext = linguisticContext;
        Log.d(TAG, "***word: " + word + ", linguisticContext: " + linguisticContext);
        OnSelectionChangedCallback selectionCallback =
                mOnSelectionChangedCallbackRef != null ? mOnSelectionChangedCallbackRef.get() : null;
        // Null or whitespace-only text is not forwarded, so taps on empty space do not notify the
        // listener.
        if (selectionCallback != null && mSelectedText != null && !mSelectedText.trim().equals("")) {
            selectionCallback.onSelectionChanged(mSelectedText, mLinguisticContext);
        }

    }

    @Override
    public void tsjiSetContentWidth(float contentWidth) {
        // The script reports width in density-independent units, and this converts it to pixels:
        // 400 at 320 dpi gives 800.
        mContentWidth = (int) getDensityDependentValue(contentWidth, getContext().getApplicationContext());
    }

    /**
     * Each bound is value × (dpi/160) × (mScale / (dpi/160)), which reduces to value × mScale;
     * left 50 at scale 2 gives 100 px. On malformed JSON the exception is printed and bounds,
     * range and text keep their previous values.
     */
    protected void handleSelection(String range, String word, String boundsJson) {
        Rect selectionBounds;
        try {
            final JSONObject boundsObj = new JSONObject(boundsJson);
            final float scaleFactor = getDensityIndependentValue(mScale, getContext().getApplicationContext());
            selectionBounds = new Rect();
            selectionBounds.left = (int)(getDensityDependentValue(boundsObj.getInt("left"), getContext()) * scaleFactor);
            selectionBounds.top = (int)(getDensityDependentValue(boundsObj.getInt("top"), getContext()) * scaleFactor);
            selectionBounds.right = (int)(getDensityDependentValue(boundsObj.getInt("right"), getContext()) * scaleFactor);
            selectionBounds.bottom = (int)(getDensityDependentValue(boundsObj.getInt("bottom"), getContext()) * scaleFactor);
            // Update our tracking variables
            mSelectionBounds = selectionBounds;
            mSelectedRange = range;
            mSelectedText = word;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pads the menu rectangle by 25 page units above and below before scaling, so top 100 at scale
     * 1.5 becomes (100 − 25) × 1.5 = 112 px; returns null if the JSON cannot be parsed.
     */
    protected Rect getContextMenuBounds(String menuBoundsJson) {
        Rect rc = null;
        try {
            final JSONObject menuBoundsObj = new JSONObject(menuBoundsJson);
            final float scaleFactor = getDensityIndependentValue(mScale, getContext().getApplicationContext());
            rc = new Rect();
            rc.left = (int)(getDensityDependentValue(menuBoundsObj.getInt("left"), getContext()) * scaleFactor);
            rc.top = (int)(getDensityDependentValue(menuBoundsObj.getInt("top") - 25, getContext()) * scaleFactor);
            rc.right = (int)(getDensityDependentValue(menuBoundsObj.getInt("right"), getContext()) * scaleFactor);
            rc.bottom = (int)(getDensityDependentValue(menuBoundsObj.getInt("bottom") + 25, getContext()) * scaleFactor);
        } catch (JSONException e) {
            e.printStackTrace();
            rc = null;
        }

        return rc;
    }

    /**
     * Multiplies by dpi/160, so 480 dpi gives a factor of 3 and 10 becomes 30;
     * getDensityIndependentValue below divides by the same factor.
     */
    public float getDensityDependentValue(float val, Context ctx) {

        // Get display from context
        Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Calculate min value based on device's characteristics
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // get dpi and calculate a factor according to a 160 dpi baseline
        int dpi = metrics.densityDpi;
        float factor = (float) dpi / 160f;

        return val * factor;

    }

    public float getDensityIndependentValue(float val, Context ctx)
    {
        // Get display from context
        Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Calculate min value based on device's characteristics
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // get dpi and calculate a factor according to a 160 dpi baseline
        int dpi = metrics.densityDpi;
        float factor = (float) dpi / 160f;

        return val / factor;
    }

    /**
     * Reads the asset in one read sized by available(), then injects it as a style element whose
     * text the page decodes with atob; IO errors are only printed.
     */
    public void injectCSSFile(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = getContext().getApplicationContext().getAssets().open(filePath);

            int size;
            size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            // NO_WRAP keeps the Base64 on one line so it stays valid inside the single-quoted
            // JavaScript string.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            loadJavascript("(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    // Tell the browser to BASE64-decode the string into the stylesheet
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like injectCSSFile but appends a script element, so the code runs when the element is
     * added to the head.
     */
    public void injectJavascriptFile(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = getContext().getApplicationContext().getAssets().open(filePath);

            int size;
            size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            loadJavascript("(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into your script !!!
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)" +
                    "})()");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On KitKat and later evaluateJavascript is used and its result is ignored; older versions run
     * the script through a javascript: URL.
     */
    public void loadJavascript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * Receives non-blank selected text together with the linguistic context reported by the
     * script.
     */
    public interface OnSelectionChangedCallback {
        void onSelectionChanged(String selectedText, String linguisticContext);
    }

    /**
     * Receives the raw y of each touch phase and the vertical scroll offset from onScrollChanged.
     */
    public interface OnScrollCallbacks {
        void onScrollUpMotionEvent(float y);
        void onScrollDownMotionEvent(float y);
        void onScrollMoveMotionEvent(float y);
        void onScrollCancelMotionEvent(float y);
        void onScrollChanged(int y);
    }

}
