/*
 * Couples a media player to a subtitle transcript, a dictionary panel and the local word store.
 * setUpTranscript puts either a transcript list or a transcript web page in the layout, and
 * downloadSubtitle fetches the subtitle tracks in the background and loads them into the list.
 * Timer ticks come in through onTimeElapsed and move the list to the playing line. A tapped word
 * or web-page selection becomes a dictionary search. The fields mLinguisticContext and
 * mSearchedWord carry that search's context and keyword until onDictionarySaved writes the word to
 * the vocabulary database opened by openVocabulary.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.slidinguppanel.SlidingUpPanelLayout;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.lib.widget.text.ClickableTextView;
import com.torvodor.android.lib.widget.text.TextParser;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.TranscriptAdapter;
import com.torvodor.android.reader.adapter.VideoDataHelper;
import com.torvodor.android.reader.dao.VocabularyDBHelper;
import com.torvodor.android.reader.dao.VocabularyManager;
import com.torvodor.android.reader.endpoint.FileSvc;
import com.torvodor.android.reader.model.DictionarySite;
import com.torvodor.android.reader.model.TimedText;
import com.torvodor.android.reader.model.Video;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.view.DictionarySearchView;
import com.torvodor.android.reader.view.TranscriptToolbar;
import com.torvodor.android.reader.view.TranscriptView;
import com.torvodor.android.reader.view.TranscriptWebView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * The part AudioPlayerActivity and YouTubePlayerActivity share: the transcript that follows the
 * player, the dictionary panel and the saving of words, as in VideoPlayerActivity. A subclass
 * sets up its player, calls openVocabulary and setUpTranscript in onCreate, and forwards its
 * player's and timers' events to the methods of the same names here.
 */
public abstract class TranscriptPlayerActivity extends BaseActivity
    implements DictionarySearchView.DictionarySearchCallbacks,
        TranscriptToolbar.TranscriptToolbarCallbacks,
        TranscriptView.TranscriptCallbacks,
        TranscriptWebView.TranscriptWebViewCallbacks
{
    /**
     * The intent extra key under which a subclass receives the Video it plays, as a Serializable.
     */
    public static final String PARAM_NAME_DATA = "data";

    /**
     * The log tag: the name of the screen's own class.
     */
    private final String mTag = getClass().getSimpleName();

    /**
     * setUpTranscript creates only one of mTranscriptView and mTranscriptWebView, and the other
     * stays null, which is why the callbacks check them before use.
     */
    private SlidingUpPanelLayout mLayoutSlidingUpPanel;
    private TranscriptView mTranscriptView;
    private TranscriptWebView mTranscriptWebView;
    private TranscriptToolbar mTranscriptToolbar;
    private DictionarySearchView mDictionarySearchView;
    protected Video mVideo;
    private String mSourceLanguage;
    private String mTargetLanguage;
    /**
     * Set once the original subtitle has been requested, before it arrives. Until then
     * onTimeElapsed leaves the list alone.
     */
    private boolean mHasTranscriptLoaded;
    /**
     * True only while a translation with its own timing has been requested; it is then shown by
     * time apart from the original lines.
     */
    private boolean mHasAsyncTranslatedTranscript;
    private int mDictionarySearchOption = DictionarySearchView.WORD_SEARCH;
    /**
     * Set and cleared by onRangePlayStart and onRangePlayStop; while set, ticks highlight instead
     * of scroll and the toolbar stays on screen.
     */
    private boolean mOnRangePlay;
    private VocabularyManager mVocabularyManager;
    /**
     * The keyword of the last dictionary page loaded. onDictionarySaved saves only a page whose
     * key equals it.
     */
    private String mSearchedWord;
    /**
     * JSON built from a tapped word's line, the web page's own context string, or null after a
     * typed search; it is stored with the saved word.
     */
    private String mLinguisticContext;

    /**
     * Plays and stops the player's timer, which calls onTimeElapsed while it plays.
     */
    protected abstract void playTimer();

    /**
     * Stops the timer started by playTimer so that no more ticks reach onTimeElapsed.
     */
    protected abstract void stopTimer();

    /**
     * Plays the part of the media between the given times, as the line's play button asks.
     */
    protected abstract void playRange(int startMillis, int stopMillis);

    /**
     * "audio" or "video": the source content type saved with a word.
     */
    protected abstract String getSourceContentType();

    /**
     * The screen's name, under which a dictionary search is tracked.
     */
    protected abstract String getScreenName();

    /**
     * Pauses the player if it plays, as a tapped line or a dictionary lookup asks.
     */
    protected abstract void pausePlayer();

    /**
     * Must run before releaseTranscript, which closes the manager obtained here.
     */
    protected void openVocabulary()
    {
        VocabularyManager.initializeInstance(new VocabularyDBHelper(getApplicationContext()));
        mVocabularyManager = VocabularyManager.getInstance();
        try {
            // A failed open is only logged, so mVocabularyManager is still set and later size
            // lookups and saves go to an unopened database.
            mVocabularyManager.openDatabase();
        }
        catch (Exception e) {
            Log.e(mTag, "VocabularyManager failed to open!", e);
        }
    }

    /**
     * Sets up the dictionary panel, the toolbar and the transcript of mVideo.
     */
    protected void setUpTranscript()
    {
        // mVideo must already be set, since the languages and subtitle checks below read it.
        mLayoutSlidingUpPanel = (SlidingUpPanelLayout)findViewById(R.id.slidingLayout);

        mDictionarySearchView = (DictionarySearchView)findViewById(R.id.viewDicSearch);
        mDictionarySearchView.setCallbackContainer(this);
        mDictionarySearchView.setParsable(true);

        mTranscriptToolbar = (TranscriptToolbar)findViewById(R.id.transcriptToolbar);
        mTranscriptToolbar.setCallbackContainer(this);

        mSourceLanguage = mVideo.getLanguage();
        mTargetLanguage = AndroidUtil.getUserLanguage(getApplicationContext());
        mDictionarySearchView.setDictionaryLanguageRule(mSourceLanguage, mTargetLanguage);

        // A subtitle file is shown in the transcript list; without one, the transcript page of the
        // audio's or video's link is shown instead.
        FrameLayout layoutTranscript = (FrameLayout)findViewById(R.id.layoutTranscript);
        String helpMessage = VideoDataHelper.getVideoInformationHtml(getApplicationContext(), mVideo);
        // The web page is chosen only when there is no standard subtitle in the video's language
        // and a transcript link exists. Every other case, even one with no subtitle at all, gets
        // the list, and downloadSubtitle then finds no file and returns.
        if ((!VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage, "standard"))
                && (VideoDataHelper.hasTranscriptLink(mVideo))) {
            mTranscriptWebView = new TranscriptWebView(getApplicationContext());
            layoutTranscript.addView(mTranscriptWebView);
            mTranscriptWebView.setCallbackContainer(this);
            mTranscriptWebView.setPageLanguage(mSourceLanguage);
            mTranscriptWebView.showHelpMessage(helpMessage);
            mTranscriptWebView.loadUrl(mVideo.getTranscriptLink());
            // With only the web page there is no list to toggle, so its button is hidden and the
            // page's button starts checked.
            mTranscriptToolbar.setTranscriptButtonVisible(false);
            mTranscriptToolbar.setTranscriptWebViewButtonChecked(true);
        }
        else {
            mTranscriptView = new TranscriptView(getApplicationContext());
            layoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);
            mTranscriptView.showHelpMessage(helpMessage);
            mTranscriptView.setSourceLanguage(mSourceLanguage);
            mTranscriptView.setTargetLanguage(mTargetLanguage);
            mTranscriptView.setUserPremiumLevel(UserSessionManager.getInstance(getApplicationContext())
                    .getSession().getPremiumLevel(getApplicationContext()));
            // The list replaces the page here, so the page's toggle button is hidden.
            mTranscriptToolbar.setTranscriptWebViewButtonVisible(false);

            downloadSubtitle(mSourceLanguage, "standard", VideoDataHelper.TRANSCRIPT_ORIGINAL);
            // A translation in step with the subtitle is preferred to a track of its own timing;
            // its lines are matched to the subtitle's, so downloadSubtitle fetches it once they are in.
            if (!mSourceLanguage.equalsIgnoreCase(mTargetLanguage) && !hasSyncTranslation()) {
                // The async track is requested only when the languages differ and no synced
                // translation exists, e.g. source "en" and target "ko" with no "syncTranslated"
                // track for "ko".
                downloadSubtitle(mTargetLanguage, "standard", VideoDataHelper.TRANSCRIPT_ASYNC_TRANSLATED);
            }
        }
    }

    /**
     * For onResume: resumes the dictionary panel and the transcript page.
     */
    protected void resumeTranscript()
    {
        mDictionarySearchView.onResume();
        if (mTranscriptWebView != null) {
            mTranscriptWebView.onResume();
        }
    }

    /**
     * For onPause: pauses the dictionary panel and the transcript page.
     */
    protected void pauseTranscript()
    {
        mDictionarySearchView.onPause();
        if (mTranscriptWebView != null) {
            mTranscriptWebView.onPause();
        }
    }

    /**
     * For onDestroy: releases the dictionary panel and the transcript, and closes the vocabulary.
     */
    protected void releaseTranscript()
    {
        mDictionarySearchView.onDestroy();
        if (mTranscriptView != null) {
            mTranscriptView.clearAll();
        }
        if (mTranscriptWebView != null) {
            mTranscriptWebView.onDestroy();
        }
        mVocabularyManager.closeDatabase();
    }

    private boolean hasSyncTranslation()
    {
        // Language codes compare case-insensitively, so "EN" and "en" count as the same language
        // and need no translation.
        return !mSourceLanguage.equalsIgnoreCase(mTargetLanguage)
                && VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage, "syncTranslated");
    }

    /**
     * Loads one subtitle track into the transcript view; as in VideoPlayerActivity the files are
     * for signed-in users only.
     */
    private void downloadSubtitle(String language, String trackKind, final int transcriptType)
    {
        // Nothing is set up when the user is signed out or no file name exists for the language
        // and kind, so the flags and toolbar buttons stay unchecked.
        UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
        String fileName = VideoDataHelper.getSubtitleFilename(mVideo, language, trackKind);
        if ((!userSession.isSignedIn()) || (fileName == null)) {
            return;
        }

        // The flags and toolbar states are set before the request is sent, so they stay set even
        // if the download fails.
        if (transcriptType == VideoDataHelper.TRANSCRIPT_ORIGINAL) {
            mHasTranscriptLoaded = true;
            mTranscriptToolbar.setTranscriptButtonChecked(true);
        }
        else {
            // A synced track sets the flag to false, so the translation is laid against the
            // original lines instead of shown by time.
            mHasAsyncTranslatedTranscript = (transcriptType == VideoDataHelper.TRANSCRIPT_ASYNC_TRANSLATED);
            mTranscriptView.setTranslationDataType(mHasAsyncTranslatedTranscript
                    ? TranscriptAdapter.TRANSLATION_ASYNC_DATA : TranscriptAdapter.TRANSLATION_SYNC_DATA);
            mTranscriptToolbar.setTranslationButtonChecked(true);
        }

        User user = userSession.getUser(getApplicationContext());
        final int premiumLevel = userSession.getPremiumLevel(getApplicationContext());
        // The request is queued and answered later through the callback below, and the transcript
        // type travels in the final parameter to pick how the stream is loaded.
        FileSvc.init(getApplicationContext(), AndroidUtil.getSecuredServiceUrl(getApplicationContext()))
                .download(user.getId(), user.getUserDevice().getDeviceId(), fileName)
                .enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response)
            {
                if (response.isSuccess()) {
                    try {
                        // The body is read as a stream straight into the list, with the premium
                        // level taken when the request was made.
                        VideoDataHelper.loadSubtitleStreamToTranscriptView(premiumLevel,
                                response.body().byteStream(), mTranscriptView, transcriptType);
                    } catch (IOException e) {
                        Log.e(mTag, e.getMessage(), e);
                    }
                    // This runs even if loading the stream threw, but an error response or network
                    // failure for the original means the synced translation is never fetched.
                    if ((transcriptType == VideoDataHelper.TRANSCRIPT_ORIGINAL) && hasSyncTranslation()) {
                        downloadSubtitle(mTargetLanguage, "syncTranslated", VideoDataHelper.TRANSCRIPT_SYNC_TRANSLATED);
                    }
                }
                else {
                    // For example, a 404 with message "Not Found" gives "404 - Not Found" in the
                    // log and the toast.
                    String errorMsg = response.code() + " - " + response.message();
                    Log.e(mTag, "*** RetrofitError: " + errorMsg);
                    Toast.makeText(TranscriptPlayerActivity.this, "Unable to fetch the subtitle: " + errorMsg,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
                Log.e(mTag, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                Toast.makeText(TranscriptPlayerActivity.this, "Unable to fetch the subtitle.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* ****************************************************************************************** *
     * The player's playback events and its timers' events, as a subclass's listener interfaces
     * ****************************************************************************************** */
    public void onPlaying()
    {
        // Stopping before playing starts the timer from a stopped state each time playback starts
        // again.
        stopTimer();
        playTimer();

        if (mTranscriptView != null) {
            mTranscriptView.changeTopSubtitleMode();
            // The async line is shown only if such a track was requested, so a synced or absent
            // translation leaves it hidden.
            mTranscriptView.setAsyncTranslationVisible(mHasAsyncTranslatedTranscript);
        }
        // During a range play the toolbar stays, so the user can still switch views.
        if (!mOnRangePlay) {
            mTranscriptToolbar.setVisibility(View.GONE);
        }
    }

    public void onPaused()
    {
        // The toolbar that onPlaying hid comes back whenever playback pauses.
        stopTimer();
        mTranscriptToolbar.setVisibility(View.VISIBLE);
    }

    public void onStopped()
    {
        stopTimer();
        mTranscriptToolbar.setVisibility(View.VISIBLE);
        if (mTranscriptView != null) {
            // A stop also clears the selected line, which a pause keeps.
            mTranscriptView.clearTranscriptItemSelection();
        }
    }

    /**
     * Buffering needs no transcript change; the method exists so subclasses can forward the event.
     */
    public void onBuffering(boolean isBuffering)
    {
    }

    /**
     * A seek needs no action here because the next timer tick moves the list to the new position.
     */
    public void onSeekTo(int msecs)
    {
    }

    public void onTimeElapsed(int msecs)
    {
        if (mHasTranscriptLoaded) {
            // During a range play the line is only highlighted, so that the list does not jump.
            if (mOnRangePlay) {
                mTranscriptView.highlightTimedPosition(msecs);
            }
            else {
                mTranscriptView.scrollToTimedPosition(msecs);
            }
        }
        // The async translation is shown by time even when no original is loaded.
        if (mHasAsyncTranslatedTranscript) {
            mTranscriptView.showAsyncTranslatedSubtitle(msecs);
        }
    }

    public void onRangePlayStart(int startMillis)
    {
        mOnRangePlay = true;
    }

    public void onRangePlayStop(int stopMillis)
    {
        mOnRangePlay = false;
    }

    /* ****************************************************************************************** *
     * TranscriptToolbar, TranscriptView and TranscriptWebView callbacks
     * ****************************************************************************************** */
    @Override
    public void onToolbarButtonCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Each toggle acts only when the view it controls exists, so a button for the missing view
        // does nothing.
        if ((buttonView.getId() == R.id.toggleButtonTranslation) && (mTranscriptView != null)) {
            mTranscriptView.setTranslationVisible(isChecked);
        }
        else if ((buttonView.getId() == R.id.toggleButtonTranscript) && (mTranscriptView != null)) {
            mTranscriptView.setTranscriptVisible(isChecked);
        }
        else if ((buttonView.getId() == R.id.toggleButtonTranscriptWebView) && (mTranscriptWebView != null)) {
            mTranscriptWebView.setTranscriptVisible(isChecked);
        }
    }

    @Override
    public void onWordClick(TimedText text, ClickableTextView.Token token, int position)
    {
        // Symbol tokens, such as punctuation, open no search.
        if (TextParser.isSymbol(token.getToken())) {
            return;
        }

        // The sentence of the line is kept with the word, as in VideoPlayerActivity.
        Map<String, Object> mapContext = new HashMap<String, Object>();
        // A tagged token may carry its own context map; the sentence is added to it, or to a new
        // empty map otherwise.
        if (token.containsAttribute("linguisticContext")) {
            mapContext = (Map<String, Object>)token.getAttribute("linguisticContext");
        }
        mapContext.put("sentence", text.getText());
        mLinguisticContext = (new Gson()).toJson(mapContext);

        // A tagged word shows the backend's dictionary entry, as in VideoPlayerActivity, unless
        // the whole sentence is searched.
        if ((mDictionarySearchOption != DictionarySearchView.SENTENCE_SEARCH) && token.containsAttribute(ClickableTextView.ATTR_KEY_TAG_ID)) {
            expandDictionarySearchView();
            pausePlayer();
            // The backend lookup, panel filling and screen tracking happen in
            // VideoPlayerActivity's shared static method, keyed by the token's tag id and text.
            VideoPlayerActivity.getDictionaryWordEntry(this, getScreenName(), mDictionarySearchView, mVideo,
                    mLinguisticContext, mSourceLanguage, mTargetLanguage,
                    (String)token.getAttribute(ClickableTextView.ATTR_KEY_TAG_ID), token.getToken());
            return;
        }
        // A sentence search sends the whole line; the word and idiom options send only the tapped
        // token.
        searchDictionary((mDictionarySearchOption == DictionarySearchView.SENTENCE_SEARCH) ? text.getText() : token.getToken());
    }

    @Override
    public void onTranscriptItemClick(TimedText text, int position)
    {
        // Tapping a line only pauses the player; playing a line goes through its play button.
        pausePlayer();
    }

    @Override
    public void onTranscriptItemPlayButtonClick(TimedText text, int position)
    {
        // The line's start and end times are converted to milliseconds and cast to int, which
        // holds positions up to about 24 days.
        int startMillis = (int)DateUtil.convertSRTPeriodFormatToMillis(text.getStartTime());
        int stopMillis = (int)DateUtil.convertSRTPeriodFormatToMillis(text.getEndTime());

        playRange(startMillis, stopMillis);
    }

    @Override
    public void onBuyButtonClick()
    {
        // The buy button opens StoreActivity, where the purchase flow runs.
        startActivity(new Intent(getApplicationContext(), StoreActivity.class));
    }

    @Override
    public void onWebViewSelectionClick(String text, String linguisticContext)
    {
        // The web page supplies its own context string, which replaces any context from an earlier
        // tapped word.
        mLinguisticContext = linguisticContext;
        searchDictionary(text);
    }

    /* ****************************************************************************************** *
     * DictionarySearchView.DictionarySearchCallbacks interface
     * ****************************************************************************************** */
    @Override
    public void onDictionarySearchOptionChanged(int option, DictionarySite dictionarySite)
    {
        // The option decides how onWordClick and searchDictionary act, and the web page's
        // selection mode is kept in step with it.
        mDictionarySearchOption = option;
        if (mTranscriptWebView != null) {
            mTranscriptWebView.setSelectionMode(option);
        }
    }

    @Override
    public void onDictionarySearched(int option, DictionarySite dictionarySite, String url,
            String pageKey, String searchKeyword, boolean typewritten)
    {
        expandDictionarySearchView();
        // A typed search has no transcript context.
        if (typewritten) {
            mLinguisticContext = null;
        }
        // The definition field is cleared at each search so that an earlier definition does not
        // remain; onDictionaryPageLoaded fills it for the new page.
        mDictionarySearchView.setDefinitionEditText("");
    }

    @Override
    public void onDictionaryPageLoaded(int option, DictionarySite dictionarySite,
            String url, String pageKey, String searchKeyword, String data, String encoding,
            final Vocabulary vocabulary)
    {
        // Only a non-empty definition is written, and the write is posted to the UI thread because
        // it changes a view.
        if ((vocabulary != null) && (vocabulary.getDefinition() != null)
                && (!vocabulary.getDefinition().equals(""))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    mDictionarySearchView.setDefinitionEditText(vocabulary.getDefinition());
                }
            });
        }

        // The keyword is recorded even when no definition came, so the page can still be saved.
        mSearchedWord = searchKeyword;
    }

    /**
     * Saves the word as VideoPlayerActivity does: not a sentence, only the word whose dictionary
     * page was loaded, and within the vocabulary size of the configuration.
     */
    @Override
    public boolean onDictionarySaved(int option, DictionarySite dictionarySite, String url,
            String pageKey, String searchKeyword, Vocabulary vocabulary)
    {
        // A page whose key differs from the last loaded keyword is refused, so only a word whose
        // page has finished loading is saved.
        if ((option == DictionarySearchView.SENTENCE_SEARCH) || (vocabulary == null) || (!pageKey.equals(mSearchedWord))) {
            return false;
        }

        // The limit defaults to 0 when the setting is missing, and then every save is refused,
        // since any size is at least 0.
        int maxVocabSize = AndroidUtil.getSharedPreferenceInt(getApplication(), "conf", "maxVocabularySize", 0);
        // With a limit of 100 and 100 saved words the dialog shows and nothing is written; with 99
        // the word is saved.
        if (mVocabularyManager.getVocabularySize() >= maxVocabSize) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_vocab_size_exceed)
                    .setMessage(getString(R.string.dialog_message_vocab_size_exceed, maxVocabSize))
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
            return false;
        }

        vocabulary.setWord(pageKey);
        vocabulary.setLinguisticContext(mLinguisticContext);
        vocabulary.setDictionarySearchSite(dictionarySite.getId());
        vocabulary.setDictionarySearchUrl(url);
        vocabulary.setSourceContentId(mVideo.getId());
        vocabulary.setSourceContentUrl(VideoDataHelper.getContentResourceUrl(mVideo));
        vocabulary.setAttribute("sourceChannelId", mVideo.getChannelId());
        vocabulary.setAttribute("sourceChannelType", mVideo.getChannelType());
        vocabulary.setAttribute("sourceContentType", getSourceContentType());

        // Entries are matched by both languages, the word and the source content, so the same word
        // from another video gets its own entry.
        Vocabulary existEntry = mVocabularyManager.findByWordAndSourceContentUrl(vocabulary.getSourceLanguage(),
                vocabulary.getTargetLanguage(), pageKey, vocabulary.getSourceContentUrl());
        if (existEntry == null) {
            mVocabularyManager.addVocabularyEntry(vocabulary);
        }
        else {
            // Taking the stored id makes the update replace the existing entry instead of adding a
            // duplicate.
            vocabulary.setId(existEntry.getId());
            mVocabularyManager.updateVocabularyEntry(vocabulary);
        }
        Toast.makeText(this, getString(R.string.msg_saved_word, pageKey), Toast.LENGTH_SHORT).show();

        // True tells the dictionary panel the word was saved; every refusal above returns false.
        return true;
    }

    /**
     * Recording is not handled on this screen; the callback is kept empty.
     */
    @Override
    public void onAudioRecordButtonClick(String phoneticText)
    {
    }

    /**
     * The idiom search gathers the tapped words in the search field; the others search
     * at once. Playback pauses for the lookup. Called from the transcript page's script as well,
     * hence on the UI thread.
     */
    private void searchDictionary(final String keyword)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                pausePlayer();
                // The idiom option opens the panel and builds up a phrase across taps; the search
                // itself starts from the panel.
                if (mDictionarySearchOption == DictionarySearchView.IDIOM_SEARCH) {
                    expandDictionarySearchView();
                    mDictionarySearchView.appendSearchKeyword(keyword);
                }
                else {
                    mDictionarySearchView.search(keyword, false);
                }
            }
        });
    }

    private void expandDictionarySearchView()
    {
        // The panel opens to 30 % only when fully collapsed, and a panel the user already opened
        // is left where it is.
        if (mLayoutSlidingUpPanel.getSlideOffset() == 0) {
            mLayoutSlidingUpPanel.smoothSlideTo(0.3f, 0);
        }
    }
}
