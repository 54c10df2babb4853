package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.SiteSvc;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.webview.SmartJavascriptInterface;
import com.torvodor.android.reader.webview.SmartWebView;
import com.torvodor.android.reader.webview.TextSelectionJavascriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebReaderTest {

    /**
     * A fixed JSON rectangle, passed to selectionChanged for both of its bounds arguments.
     */
    private static final String BOUNDS = "{\"left\":1,\"top\":2,\"right\":3,\"bottom\":4}";

    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        // Sets the app's own language to Korean, which is the target side of the dictionary lookup
        // in the language test.
        AndroidUtil.putSharedPreferenceString(mContext, "conf", "prefLanguage", "ko");
    }

    /** Opens the reader with the extras SiteListFragment passes for a tapped site. */
    private WebViewActivity openSite(long siteId) throws Exception {
        // Fetches site 1001 from the backend synchronously, so the intent carries the same Site
        // object the reader would receive.
        Site site = SiteSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext)).getSite(siteId).execute().body();
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("pageLanguage", site.getLanguage());
        intent.putExtra("site", site);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static SmartWebView webView(WebViewActivity activity) {
        return (SmartWebView) activity.findViewById(R.id.webView);
    }

    private static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void fontSizeButton(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    private static void closeFontSizeDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the dialog button posted, so the dismissal and its effect on the zoom
        // apply before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSiteOpensInTheReaderWithItsTextSize() throws Exception {
        // Stores a zoom of 120 under the site's bare domain before the reader opens.
        AndroidUtil.putSharedPreferenceInt(mContext, "site.webview.font.size", "capitol-briefing.example", 120);

        WebViewActivity activity = openSite(1001);

        // Site 1001 loads its mobile address.
        assertEquals("http://m.capitol-briefing.example/", lastUrl(webView(activity)));
        assertEquals(120, webView(activity).getSettings().getTextZoom());
    }

    @Test
    public void theFontSizeDialogStoresTheSizeForTheSiteAndCancelKeepsTheStoredOne() throws Exception {
        WebViewActivity activity = openSite(1001);

        shadowOf(activity).clickMenuItem(R.id.action_font_size);
        ShadowLooper.idleMainLooper();
        fontSizeButton(R.id.buttonFontSizeLarger);
        fontSizeButton(R.id.buttonFontSizeLarger);
        // Each step is 5: two Larger clicks give 110, and one Smaller click later gives 105. That
        // means the zoom started at 100.
        assertEquals(110, webView(activity).getSettings().getTextZoom());
        closeFontSizeDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button saves the zoom shown in the dialog under the domain.
        assertEquals(110, AndroidUtil.getSharedPreferenceInt(mContext, "site.webview.font.size", "capitol-briefing.example", 0));

        shadowOf(activity).clickMenuItem(R.id.action_font_size);
        ShadowLooper.idleMainLooper();
        fontSizeButton(R.id.buttonFontSizeSmaller);
        assertEquals(105, webView(activity).getSettings().getTextZoom());
        closeFontSizeDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative button restores the stored 110 and drops the 105 shown in the dialog.
        assertEquals(110, webView(activity).getSettings().getTextZoom());
    }

    private WebViewActivity openUrl(String url) {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("pageLanguage", "en");
        intent.putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void aTypedAddressOpensAndOtherTextIsSearchedOnGoogle() {
        WebViewActivity activity = openUrl("http://www.lingua-daily.example/news/1");
        EditText box = (EditText) activity.findViewById(R.id.editTextSearch);

        box.setText("http://www.capitol-briefing.example/2024/budget");
        // A key-down of Enter submits the box. A full URL is loaded as it stands.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://www.capitol-briefing.example/2024/budget", lastUrl(webView(activity)));

        box.setText("climate change");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Text that is not an address becomes a web search, with the space encoded as "+".
        assertEquals("https://www.google.com/search?q=climate+change", lastUrl(webView(activity)));
    }

    @Test
    public void aChosenPageLanguageIsKeptForTheDomainAndUsedForLookups() {
        WebViewActivity first = openUrl("http://www.lingua-daily.example/news/1");
        // The language callback is called directly, skipping the chooser dialog. It stores "ja"
        // under the page's bare domain.
        first.onLanguageSelected("ja", "Japanese");
        assertEquals("ja", AndroidUtil.getSharedPreferenceString(mContext, "site.webview.page.language", "lingua-daily.example", null));
        tap(webView(first));
        // A tap asks the page script to select by long touch, passing the mode and the page
        // language.
        assertEquals("javascript:android.selection.longTouch('word','ja');", lastUrl(webView(first)));
        // The dialog reopens with Japanese checked.
        shadowOf(first).clickMenuItem(R.id.action_select_page_language);
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser marks the stored language as its checked item.
        assertEquals("Japanese", chooser.getListView().getItemAtPosition(chooser.getListView().getCheckedItemPosition()));

        // Another page of the domain starts in Japanese: a tapped word goes to the ja-ko site.
        WebViewActivity activity = openUrl("http://www.lingua-daily.example/news/2");
        SmartWebView webView = webView(activity);
        // The page-start callback is fired by hand, because the shadow WebView does not call the
        // client itself.
        webView.getWebViewClient().onPageStarted(webView, "http://www.lingua-daily.example/news/2", null);
        tap(webView);
        assertEquals("javascript:android.selection.longTouch('word','ja');", lastUrl(webView));
        ((TextSelectionJavascriptInterface) shadowOf(webView).getJavascriptInterface("TextSelection"))
                .selectionChanged("", "旅行", "{}", BOUNDS, BOUNDS);
        ShadowLooper.idleMainLooper();
        WebView dictionary = (WebView) activity.findViewById(R.id.webViewDictionary);
        // The dictionary WebView loads the lookup with the selected text percent-encoded in the
        // query.
        assertEquals("https://m.jpdic.naver.com/search/all?q=%E6%97%85%E8%A1%8C", lastUrl(dictionary));
    }

    @Test
    public void aTapSelectsTheWordOrInSentenceModeTheSentence() throws Exception {
        WebViewActivity activity = openSite(1001);
        SmartWebView webView = webView(activity);

        tap(webView);
        assertEquals("javascript:android.selection.longTouch('word','en');", lastUrl(webView));

        // The sentence option lives in the dictionary search view. Once chosen, later taps ask for
        // a sentence instead of a word.
        activity.findViewById(R.id.viewDicSearch).findViewById(R.id.radioButtonSentence).performClick();
        tap(webView);
        assertEquals("javascript:android.selection.longTouch('sentence','en');", lastUrl(webView));
    }

    private static void tap(View view) {
        // A down and an up at the same point, 50 ms apart, form a short tap rather than a drag.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 50, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 50, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    @Test
    public void findWordsSendsThePageToJavaAndHighlightsTheAnswer() throws Exception {
        WebViewActivity activity = openSite(1001);
        SmartWebView webView = webView(activity);
        // Progress 100 simulates a finished load. The decor view is then laid out so the floating
        // button's visibility can be read.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        TestSupport.layout(activity.getWindow().getDecorView(), 800);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        activity.findViewById(R.id.fab).performClick();
        // The button asks the page to pass its URL and full HTML to the Java interface registered
        // as "Android".
        assertEquals("javascript:window.Android.findWords(\"http://m.capitol-briefing.example/\", "
                + "document.getElementsByTagName('html')[0].innerHTML);", lastUrl(webView));

        ((SmartJavascriptInterface) shadowOf(webView).getJavascriptInterface("Android"))
                .findWords("http://m.capitol-briefing.example/", "<body>A long journey.</body>");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:highlightWords('{}');", lastUrl(webView));
    }

    @Test
    public void theFavouritesHomeListsMySitesAndOpensOne() throws Exception {
        // A signed-in user is needed for the favourites list to load.
        TestSupport.signInDemoUser(mContext);
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("pageLanguage", "en");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // With no url or site extra, the favourites fragment is shown and the reader fragment is
        // hidden.
        Fragment favourites = activity.getSupportFragmentManager().findFragmentByTag(WebViewActivity.TAG_FRAGMENT_MY_FAVORITES);
        Fragment reader = activity.getSupportFragmentManager().findFragmentByTag(WebViewActivity.TAG_FRAGMENT_WEB_VIEW);
        assertFalse(favourites.isHidden());
        assertTrue(reader.isHidden());

        final RecyclerView list = (RecyclerView) favourites.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        TestSupport.layout(list, 800);
        View row = list.getChildAt(0);
        assertEquals("Capitol Briefing", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        row.performClick();
        ShadowLooper.idleMainLooper();

        // A favourite opens the site's www address, unlike openSite, which loads the mobile
        // address. The reader then takes the favourites' place.
        assertEquals("http://www.capitol-briefing.example/", lastUrl(webView(activity)));
        assertTrue(favourites.isHidden());
        assertFalse(reader.isHidden());

        // The home button swaps the two fragments back.
        activity.findViewById(R.id.buttonHome).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(favourites.isHidden());
        assertTrue(reader.isHidden());
    }
}
