/*
 * Drives the WebViewActivity reading screen end to end under Robolectric. setUp fetches site 1001
 * through SiteSvc and launches the activity with it. Each test then plays the JavaScript bridges
 * by hand: select() plays the TextSelection callback from the reader's SmartWebView, and
 * pageLoaded() plays the dictionary WebView finishing and the AndroidDic callback. Assertions read
 * the dictionary WebView's last loaded URL, the panel's fields, the vocabulary store, toasts and
 * alert dialogs. The main looper is idled after each bridge call, so work posted to the UI thread
 * has run before anything is checked.
 */
package com.torvodor.android.reader.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.activity.WebViewActivity;
import com.torvodor.android.reader.dao.VocabularyManager;
import com.torvodor.android.reader.endpoint.SiteSvc;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.webview.dictionary.DictionaryJavascriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A word or sentence of the reader's page is looked up on the dictionary site of the language
 * pair; the page's HTML comes back through the AndroidDic bridge, is parsed, and the word can be
 * saved. The user's language is Korean, so English pages use the Naver English-Korean site.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryLookupTest {

    private static final String BOUNDS = "{\"left\":10,\"top\":20,\"right\":60,\"bottom\":40}";
    /**
     * The search term follows query=, lower-cased and with spaces as + for a tapped phrase, as the
     * running+shoes case shows.
     */
    private static final String NAVER_URL = "https://m.endic.naver.com/search.nhn?searchOption=all&query=";
    /**
     * A trimmed Naver English-Korean result with only the parts its parser reads: headword
     * journey, one US pronunciation and one definition, 여행. The limit test derives its second page
     * from it by string replacement.
     */
    private static final String NAVER_PAGE = "<head></head><body>"
            + "<div class=\"entry_search_word top\"><strong class=\"target\">journey</strong>"
            + "<div class=\"pronun_wrap\"><div class=\"pronun_area\"><em class=\"speech\">미</em>"
            + "<span class=\"pronun\">[dʒə́ːrni]</span></div></div>"
            + "<ul class=\"desc_lst\"><li><p class=\"desc\">여행</p></li></ul></div></body>";

    private Context mContext;
    private WebViewActivity mActivity;
    private WebView mDictionaryWebView;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        // The user's language and the vocabulary limit, as the launcher stores them in "conf".
        AndroidUtil.putSharedPreferenceString(mContext, "conf", "prefLanguage", "ko");
        // 100 leaves room for every save in these tests; aWordBeyondTheVocabularyLimitIsNotSaved
        // lowers it to 1.
        AndroidUtil.putSharedPreferenceInt(mContext, "conf", "maxVocabularySize", 100);

        // execute() makes the Retrofit call synchronously, so the site is in hand before the
        // activity is built.
        Site site = SiteSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext)).getSite(1001L).execute().body();
        Intent intent = new Intent(mContext, WebViewActivity.class);
        // The page language comes from the site, and together with prefLanguage ko it makes the
        // pair en-ko.
        intent.putExtra("pageLanguage", site.getLanguage());
        intent.putExtra("site", site);
        // setup() takes the activity through create, start and resume, so its views and bridges
        // exist before any test looks them up.
        mActivity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        mDictionaryWebView = (WebView) mActivity.findViewById(R.id.webViewDictionary);
    }

    /** A tap on the page: the selection script reports the word through the TextSelection bridge. */
    private void select(String text, String sentence) {
        SmartWebView webView = (SmartWebView) mActivity.findViewById(R.id.webView);
        TextSelectionJavascriptInterface bridge =
                (TextSelectionJavascriptInterface) shadowOf(webView).getJavascriptInterface("TextSelection");
        // The sentence is pasted into a JSON string, so a test sentence must contain no double
        // quote.
        bridge.selectionChanged("0/1:0,0/1:7", text, "{\"sentence\":\"" + sentence + "\"}", BOUNDS, BOUNDS);
        // Runs the work the bridge posted to the main thread, including loading the dictionary
        // page.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The dictionary page finished loading: the panel asks the page for its HTML, and the page
     * hands it back through the AndroidDic bridge.
     */
    private void pageLoaded(String url, String html) {
        // Calling the client's onPageFinished makes the panel load the javascript: URL checked
        // next, which asks the page for its HTML.
        mDictionaryWebView.getWebViewClient().onPageFinished(mDictionaryWebView, url);
        assertEquals("javascript:window.AndroidDic.processHtml('" + url
                + "', document.getElementsByTagName('html')[0].innerHTML);", shadowOf(mDictionaryWebView).getLastLoadedUrl());
        DictionaryJavascriptInterface bridge =
                (DictionaryJavascriptInterface) shadowOf(mDictionaryWebView).getJavascriptInterface("AndroidDic");
        // The shadow WebView runs no JavaScript, so the HTML goes to the bridge directly, with the
        // same URL the page was loaded with.
        bridge.processHtml(url, html);
        ShadowLooper.idleMainLooper();
    }

    /** A view of the dictionary panel (the reader's toolbar has an editTextSearch of its own). */
    private View panel(int id) {
        return mActivity.findViewById(R.id.viewDicSearch).findViewById(id);
    }

    private String definitionShown() {
        return ((EditText) panel(R.id.editTextDefinition)).getText().toString();
    }

    @Test
    public void aTappedWordIsLookedUpStemmedAndItsDefinitionShowsAndIsSaved() {
        // Journeys is a single tapped word, so it is stemmed to journey before the search, and the
        // search box shows the stemmed form.
        select("Journeys", "Their Journeys were long.");

        assertEquals(NAVER_URL + "journey", shadowOf(mDictionaryWebView).getLastLoadedUrl());
        assertEquals("journey", ((EditText) panel(R.id.editTextSearch)).getText().toString());

        pageLoaded(NAVER_URL + "journey", NAVER_PAGE);
        // The parser's definition, 여행, lands in the panel's definition field.
        assertEquals("여행", definitionShown());

        panel(R.id.buttonSave).performClick();

        Vocabulary saved = VocabularyManager.getInstance().getVocabularyEntry("en", "ko", "journey");
        assertNotNull(saved);
        assertEquals("journey", saved.getHeadword());
        assertEquals("여행", saved.getDefinition());
        // The id of the default en-ko site is stored with the word.
        assertEquals("en-ko-naver", saved.getDictionarySearchSite());
        // The source URL is the page of the site fetched in setUp.
        assertEquals("http://m.capitol-briefing.example/", saved.getSourceContentUrl());
        // The tapped sentence is kept as context inside a larger value, hence contains rather than
        // equals.
        assertTrue(saved.getLinguisticContext().contains("Their Journeys were long."));
        assertEquals(mContext.getString(R.string.msg_saved_word, "journey"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyASingleTappedWordIsStemmedAndATypedWordIsSearchedAsTyped() {
        // A tapped phrase of two words is lower-cased and joined with +, but not stemmed, so it
        // becomes running+shoes and not run+shoe.
        select("Running Shoes", "Running Shoes on sale.");
        assertEquals(NAVER_URL + "running+shoes", shadowOf(mDictionaryWebView).getLastLoadedUrl());

        EditText search = (EditText) panel(R.id.editTextSearch);
        // A typed word is searched as typed: Journeys stays capitalised and plural in the URL.
        search.setText("Journeys");
        panel(R.id.buttonSearch).performClick();
        assertEquals(NAVER_URL + "Journeys", shadowOf(mDictionaryWebView).getLastLoadedUrl());
    }

    @Test
    public void aWordBeyondTheVocabularyLimitIsNotSaved() {
        // With a limit of 1, the first save fills the vocabulary and the second is refused.
        AndroidUtil.putSharedPreferenceInt(mContext, "conf", "maxVocabularySize", 1);
        select("journey", "The journey.");
        pageLoaded(NAVER_URL + "journey", NAVER_PAGE);
        panel(R.id.buttonSave).performClick();
        assertNotNull(VocabularyManager.getInstance().getVocabularyEntry("en", "ko", "journey"));

        select("climate", "The climate.");
        // The same page with the word and definition replaced, so the parser sees climate and 기후.
        pageLoaded(NAVER_URL + "climate", NAVER_PAGE.replace("journey", "climate").replace("여행", "기후"));
        panel(R.id.buttonSave).performClick();

        // The refused word is not stored, and the dialog message names the limit, 1.
        assertNull(VocabularyManager.getInstance().getVocabularyEntry("en", "ko", "climate"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.dialog_message_vocab_size_exceed, 1),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aSentenceIsTranslatedAndCannotBeSaved() {
        // Sentence mode is chosen before the selection, so the text goes to the translator instead
        // of the dictionary.
        panel(R.id.radioButtonSentence).performClick();
        select("The journey was long.", "The journey was long.");

        // The google-translate template is filled with sl=en and tl=ko, and the whole selection
        // follows q= with spaces as +.
        assertEquals("https://translate.google.com/m/translate?sl=en&tl=ko&q=The+journey+was+long.",
                shadowOf(mDictionaryWebView).getLastLoadedUrl());
        // A translation gives nothing to save, so Save is disabled.
        assertFalse(panel(R.id.buttonSave).isEnabled());
    }

    @Test
    public void sentenceSearchStaysOnTheTranslatorWhenAnotherPageStarts() {
        panel(R.id.radioButtonSentence).performClick();
        SmartWebView webView = (SmartWebView) mActivity.findViewById(R.id.webView);
        // A new page starting in the reader must not switch back to word mode; the next selection
        // still goes to the translator.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://m.capitol-briefing.example/2", null);
        select("The journey was long.", "The journey was long.");

        assertEquals("https://translate.google.com/m/translate?sl=en&tl=ko&q=The+journey+was+long.",
                shadowOf(mDictionaryWebView).getLastLoadedUrl());
    }
}
