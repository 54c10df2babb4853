/*
 * Plays one video passed in the launching intent, beside a subtitle transcript panel and a sliding
 * dictionary panel for looking up words. onCreate chooses from the video's data which transcript
 * views to build: a subtitle list, a web page of the transcript, or both. onPostCreate starts the
 * video, fetches subtitle files and schedules the action bar to hide. After that, the player,
 * timer and view callbacks drive the screen through shared flags such as mPausedToSearch,
 * mOnRangePlay and the transcript flags. A tapped word pauses playback and opens the dictionary,
 * and its JSON context travels into analytics labels and saved vocabulary.
 */
package com.torvodor.android.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.analytics.sdk.ecommerce.EcommerceItem;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.media.PlaybackEventListener;
import com.torvodor.android.lib.media.PlayerTimer;
import com.torvodor.android.lib.media.RangePlayTimer;
import com.torvodor.android.lib.media.VideoPlayerController;
import com.torvodor.android.lib.media.VideoTextureView;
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
import com.torvodor.android.reader.endpoint.DictionarySvc;
import com.torvodor.android.reader.endpoint.DictionarySvcApi;
import com.torvodor.android.reader.endpoint.FileSvc;
import com.torvodor.android.reader.endpoint.FileSvcApi;
import com.torvodor.android.reader.endpoint.VideoSvc;
import com.torvodor.android.reader.endpoint.VideoSvcApi;
import com.torvodor.android.reader.model.DictionarySite;
import com.torvodor.android.reader.model.TimedText;
import com.torvodor.android.reader.model.UserVideo;
import com.torvodor.android.reader.model.Video;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.model.WordEntry;
import com.torvodor.android.reader.view.DictionarySearchView;
import com.torvodor.android.reader.view.TranscriptToolbar;
import com.torvodor.android.reader.view.TranscriptView;
import com.torvodor.android.reader.view.TranscriptWebView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is the callback target for every view and timer it creates: toolbar toggles, word
 * taps in the list and web transcripts, dictionary search and save events, player state changes,
 * timer ticks and range-play start and stop. Each of these arrives as one of the interface methods
 * below.
 */
public class VideoPlayerActivity extends BaseActivity
    implements DictionarySearchView.DictionarySearchCallbacks,
        TranscriptToolbar.TranscriptToolbarCallbacks,
        TranscriptView.TranscriptCallbacks,
        TranscriptWebView.TranscriptWebViewCallbacks,
        PlaybackEventListener,
        PlayerTimer.PlayerTimerListener,
        RangePlayTimer.RangePlayTimerListener
{
    /**
     * Used both as the Google Analytics screen name and as the category of every event sent from
     * this screen, including the events from the shared static word-entry lookup.
     */
    private static final String SCREEN_NAME = "VideoPlayer";

    /**
     * Intent extra key; its value is read with getSerializableExtra and cast to Video, so a caller
     * must put a Serializable Video under this key.
     */
    public static final String PARAM_NAME_DATA = "data";

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    /**
     * The only message code the hide handler acts on. It is posted with a 3000 ms delay after
     * onPostCreate and after a touch that shows the bar. It is removed when playback starts and in
     * onPause, onStop and onDestroy, so a pending hide never fires after those points.
     */
    private static final int HIDE_ACTIONBAR = 1;

    private FrameLayout mLayoutPlayer;

    /**
     * Container into which onCreate adds the transcript views at run time; neither transcript view
     * comes from the layout file.
     */
    private FrameLayout mLayoutTranscript;

    private SlidingUpPanelLayout mLayoutSlidingUpPanel;

    /**
     * Holds the large thumbnail while the video has not started; onPlaying hides it on the first
     * playing event.
     */
    private ImageView mImageViewPreview;

    private VideoTextureView mPlayerView;

    private VideoPlayerController mVideoPlayerController;

    /**
     * Created when the video has a standard or premium subtitle in its language, or as an empty
     * placeholder when the video has neither subtitles nor a transcript link. It stays null when
     * only a web transcript exists, so every use outside the download callbacks checks for null.
     */
    private TranscriptView mTranscriptView;

    /**
     * Non-null only when the video carries a non-blank transcript link.
     */
    private TranscriptWebView mTranscriptWebView;

    private TranscriptToolbar mTranscriptToolbar;

    private DictionarySearchView mDictionarySearchView;

    private Video mVideo;

    /**
     * The video's language, or "en" when no video was passed; subtitle downloads are accepted only
     * for this language.
     */
    private String mSourceLanguage;

    /**
     * The user's own language from AndroidUtil. When it equals the source language, no translated
     * subtitle is requested.
     */
    private String mTargetLanguage;

    /**
     * True when a standard or premium subtitle exists in the video's language; decides whether the
     * list view is built and whether it or the web view is shown first.
     */
    private boolean mHasTranscript;

    private boolean mHasTranscriptUrl;

    /**
     * Set in onPostCreate when a sync-translated subtitle exists in the target language. The
     * original subtitle's success callback reads it to chain the translated download, so that
     * download starts only after the original lines are loaded.
     */
    private boolean mHasSyncTranslatedTranscript;

    /**
     * Set when a standard target-language subtitle download is requested. It switches the async
     * translation row on in onPlaying and makes each timer tick show the translated line for the
     * current time.
     */
    private boolean mHasAsyncTranslatedTranscript;

    /**
     * Set as soon as the original subtitle request is sent, not when its data arrives, and it
     * gates the per-tick scrolling in onTimeElapsed.
     */
    private boolean mHasTranscriptLoaded;

    /**
     * Keeps the transcript page from loading more than once. The page is loaded at creation when
     * it is the only transcript, or otherwise the first time its toolbar button is checked.
     */
    private boolean mHasTranscriptUrlLoaded;

    /**
     * Current dictionary mode, replaced by onDictionarySearchOptionChanged. It decides whether a
     * tap searches the word, appends it to an idiom keyword or searches the whole sentence, and
     * whether the backend word entry is fetched.
     */
    private int mDictionarySearchOption = DictionarySearchView.WORD_SEARCH;

    /**
     * True only while playback is paused because of a lookup. While it is set, pausing leaves the
     * transcript toolbar hidden, and collapsing the panel resumes playback. onPlaying and the
     * collapse handler clear it.
     */
    private boolean mPausedToSearch;

    /**
     * True between onRangePlayStart and onRangePlayStop. During that time the list only highlights
     * the current line instead of scrolling, and the toolbar is not hidden when playback starts.
     */
    private boolean mOnRangePlay;

    protected VocabularyDBHelper mVocabularyDatabaseHelper;

    protected VocabularyManager mVocabularyManager;

    /**
     * Word of the last successful add or update in saveVocabulary; nothing in this class reads it.
     */
    protected String mPrevSavedWord = null;

    /**
     * Search keyword from the last dictionary page load. saveVocabulary refuses any entry whose
     * word differs from it, so a save is accepted only for the word whose page finished loading.
     */
    protected String mSearchedWord = null;

    /**
     * JSON text of the map describing where the looked-up word came from. A list tap builds it, a
     * web selection replaces it with the web view's string, and a typed search clears it to null.
     * It is copied into analytics labels and into saved vocabulary.
     */
    protected String mLinguisticContext;

    /**
     * Ticks onTimeElapsed while the video plays. It is restarted in onPlaying, stopped on pause,
     * stop and lifecycle exits, and set to null in onDestroy.
     */
    private PlayerTimer mTimer;

    /**
     * Built at field initialisation so that it exists before onPostCreate posts the first delayed
     * hide.
     */
    private ActionBarHideHandler mActionBarHideHandler = new ActionBarHideHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Colours the status bar with an app colour resource so it matches the dark player area.
        setStatusBarColor(ContextCompat.getColor(this, R.color.yg__black));
        setContentView(R.layout.activity_video_player);

        // The helper is created per activity and handed to the VocabularyManager singleton before
        // getInstance is called, so the instance returned on the next line works on this helper's
        // database.
        mVocabularyDatabaseHelper = new VocabularyDBHelper(getApplicationContext());
        VocabularyManager.initializeInstance(mVocabularyDatabaseHelper);
        mVocabularyManager = VocabularyManager.getInstance();
        try {
            // If opening fails, the error is only logged and the screen keeps running. Later saves
            // then fail inside saveVocabulary's try block and return false. onDestroy closes the
            // database again.
            mVocabularyManager.openDatabase();
        }
        catch (Exception e) {
            Log.e(TAG, "VocabularyManager failed to open!", e);
        }

        // Retrieve data
        Intent intent = getIntent();
        // Null when the intent lacks the extra; every later use of mVideo in onCreate and
        // onPostCreate checks for that first.
        mVideo = (Video)intent.getSerializableExtra(PARAM_NAME_DATA);
        // Falls back to English when no video was passed; the later steps that need the video
        // are skipped.
        String language = "en";
        if (mVideo == null) {
            complain(TAG, "Oops! No data to play.");
        }
        else {
            language = mVideo.getLanguage();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar gets a translucent background and no home, up or title parts; it
            // starts visible and is hidden later by the handler or by playback.
            actionBar.setBackgroundDrawable(new ColorDrawable(0xaa000000));
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mLayoutPlayer = (FrameLayout)findViewById(R.id.layoutPlayer);
        mLayoutTranscript = (FrameLayout)findViewById(R.id.layoutTranscript);

        mPlayerView = (VideoTextureView)findViewById(R.id.textureView);
        // Touches on the video surface toggle the playback controller and, while paused, the
        // action bar; see mVideoPlayerTouchListener below.
        mPlayerView.setOnTouchListener(mVideoPlayerTouchListener);

        mVideoPlayerController = (VideoPlayerController)findViewById(R.id.playerController);
        // The controller is set as the player's media controller and state listener, and this
        // activity is set as the controller's playback listener. As a result, onPlaying, onPaused,
        // onStopped, onBuffering and onSeekTo here are delivered through the controller.
        mVideoPlayerController.setPlaybackEventListener(this);

        mPlayerView.setMediaController(mVideoPlayerController);
        mPlayerView.setMediaPlayerStateListener(mVideoPlayerController);

        // The timer is bound to the player view and reports elapsed playback time through
        // onTimeElapsed; it does not tick until onPlaying calls play.
        mTimer = new PlayerTimer(mPlayerView);
        mTimer.setPlayerTimerListener(this);

        mImageViewPreview = (ImageView)findViewById(R.id.imageViewPreview);

        mTranscriptToolbar = (TranscriptToolbar)findViewById(R.id.transcriptToolbar);
        // The toolbar's toggle buttons report back through onToolbarButtonCheckedChanged.
        mTranscriptToolbar.setCallbackContainer(this);

        // view to display the subtitle loaded from a subtitle file
        if ((mVideo != null) && ((VideoDataHelper.hasSubtitle(mVideo, language, "standard"))
                || (VideoDataHelper.hasSubtitle(mVideo, language, "premium")))) {
            // The list transcript first shows the video information HTML as a help message, which
            // stays until the subtitle download fills the list.
            mHasTranscript = true;
            mTranscriptView = new TranscriptView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);
            mTranscriptView.showHelpMessage(VideoDataHelper.getVideoInformationHtml(getApplicationContext(),
                    mVideo));
        }

        // view to display the transcript page of the video in a web view
        if ((mVideo != null) && (mVideo.getTranscriptLink() != null) && (!(mVideo.getTranscriptLink().trim()).equals(""))) {
            // When both transcripts exist, the list is shown first and the web page is only
            // offered through a toolbar button; the page is not loaded until that button is
            // checked.
            mHasTranscriptUrl = true;
            mTranscriptWebView = new TranscriptWebView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptWebView);
            mTranscriptWebView.setPageLanguage(language);
            mTranscriptWebView.showHelpMessage(VideoDataHelper.getVideoInformationHtml(getApplicationContext(),
                            mVideo));
            if (mHasTranscript) {
                mTranscriptToolbar.setTranscriptWebViewButtonVisible(true);
                mTranscriptWebView.setVisibility(View.GONE);
            }
            else {
                // In case of we have no caption file for current video, display the web
                // view.
                if (mTranscriptView != null) {
                    mTranscriptView.setVisibility(View.GONE);
                }
                mTranscriptWebView.setVisibility(View.VISIBLE);
                // With no subtitle file the web transcript is the only one, so it is loaded at
                // once, its button is pre-checked and the list button is hidden.
                mTranscriptWebView.loadUrl((mVideo.getTranscriptLink()));
                mTranscriptToolbar.setTranscriptWebViewButtonChecked(true);
                mTranscriptToolbar.setTranscriptButtonVisible(false);
                mHasTranscriptUrlLoaded = true;
            }

            mTranscriptWebView.setCallbackContainer(this);
        }
        else {
            // No transcript link, so the toolbar offers no web view.
            mTranscriptToolbar.setTranscriptWebViewButtonVisible(false);
        }

        if ((!mHasTranscript) && (!mHasTranscriptUrl)) {
            // Neither subtitle nor link: an empty list view is still added so the panel shows the
            // video information instead of staying blank.
            mTranscriptView = new TranscriptView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);
            mTranscriptView.showHelpMessage(VideoDataHelper.getVideoInformationHtml(getApplicationContext(),
                    mVideo));
        }

        mDictionarySearchView = (DictionarySearchView)findViewById(R.id.viewDicSearch);
        mDictionarySearchView.setCallbackContainer(this);
        // Parsable mode on the dictionary view; the meaning of the flag lies inside
        // DictionarySearchView.
        mDictionarySearchView.setParsable(true);

        // Must run after mDictionarySearchView is assigned, since it sets the dictionary's
        // language rule, and after the transcript views exist, so the list view receives both
        // languages.
        setSourceLanguage(language);

        mLayoutSlidingUpPanel = (SlidingUpPanelLayout)findViewById(R.id.slidingLayout);
        // Only the collapse event is handled. The slide, expand, anchor and hide callbacks are
        // empty.
        mLayoutSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset)
            {
            }

            @Override
            public void onPanelExpanded(View panel)
            {
            }

            @Override
            public void onPanelCollapsed(View panel)
            {
                // Playback resumes on collapse only if a lookup paused it and it is still paused.
                // A video the user paused by hand stays paused.
                if ((mPlayerView != null) && (!mPlayerView.isPlaying()) && (mPausedToSearch)) {
                    if (mVideoPlayerController.isShowing()) {
                        mVideoPlayerController.show();
                    }

                    mPlayerView.start();
                    // Cleared so that a second collapse does not restart playback.
                    mPausedToSearch = false;
                }
            }

            @Override
            public void onPanelAnchored(View panel)
            {
            }

            @Override
            public void onPanelHidden(View panel)
            {
            }
        });

        //---- Adjust player view size ----
        ViewGroup.LayoutParams lp = mLayoutPlayer.getLayoutParams();
        // The player height follows the screen width at a fixed 358:640 ratio. For a
        // 1080-pixel-wide window the height is 1080 × 0.559375 = 604.125, which the int cast below
        // truncates to 604.
        int width = AndroidUtil.getWindowSize(this).widthPixels;
        double height = width * 0.559375; // 358 / 640

        Log.d(TAG, String.format("*** player layout size: %s x %s", width, height));

        // The existing params object is changed during onCreate, before the first layout pass
        // reads it.
        lp.height = (int)height;

        if (mTranscriptView != null) {
            UserSessionManager userSessionManager = UserSessionManager.getInstance(getApplicationContext());
            UserSession userSession  = userSessionManager.getSession();
            // The user's premium level is passed to the list view only; the download callbacks
            // read the same level again when filling the list.
            mTranscriptView.setUserPremiumLevel(userSession.getPremiumLevel(getApplicationContext()));
        }
    }

    /**
     * Sets both language fields and pushes them to the dictionary view, and to the list transcript
     * when one exists. The target language always comes from the user's settings, not from the
     * argument.
     */
    private void setSourceLanguage(String language)
    {
        mSourceLanguage = language;
        mTargetLanguage = AndroidUtil.getUserLanguage(getApplicationContext());
        mDictionarySearchView.setDictionaryLanguageRule(mSourceLanguage, mTargetLanguage);
        if (mTranscriptView != null) {
            mTranscriptView.setSourceLanguage(mSourceLanguage);
            mTranscriptView.setTargetLanguage(mTargetLanguage);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (mVideo != null) {
            // The player gets a data source only when a content URL resolves for the video;
            // otherwise it has nothing to play.
            String videoUrl = VideoDataHelper.getContentResourceUrl(mVideo);

            if (videoUrl != null) {
                mPlayerView.setDataSource(videoUrl);
            }

            String thumbUrl = VideoDataHelper.getLargeThumbnailUrl(mVideo);
            // Picasso loads the thumbnail asynchronously, and the image view is made visible at
            // once. onPlaying hides it again.
            if ((thumbUrl != null) && (!thumbUrl.trim().equals(""))) {
                Picasso.with(getApplicationContext())
                        .load(thumbUrl)
                        .into(mImageViewPreview);
                mImageViewPreview.setVisibility(View.VISIBLE);
            }

            // download subtitle from file server
            if ((VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage, "standard"))
                        || (VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage, "premium"))) {
                // A request is made for the "standard" track even when only a premium subtitle is
                // listed; downloadSubtitle does nothing if no file name resolves for that track.
                downloadSubtitle(mVideo, mSourceLanguage, "standard");
            }

            // Translated subtitles are considered only when the user's language differs from the
            // video's. A sync-translated track takes priority over a standard one in the target
            // language.
            if (!mSourceLanguage.equalsIgnoreCase(mTargetLanguage)) {
                if (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage, "syncTranslated")) {
                    // its lines are matched to the subtitle's, so downloadSubtitle fetches it once they are in
                    mHasSyncTranslatedTranscript = true;
                }
                else if ((mTranscriptView != null)
                        && (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage, "standard"))) {
                    // The async standard translation is requested directly, without waiting for
                    // the original subtitle.
                    downloadTranslatedSubtitle(mVideo, mTargetLanguage, "standard");
                }
            }
        }

        Message msg = Message.obtain();
        msg.what = HIDE_ACTIONBAR;
        // The action bar hides itself 3000 ms after creation unless onPlaying or a lifecycle exit
        // removes this message first.
        mActionBarHideHandler.sendMessageDelayed(msg, 3000);

        if (mVideo != null) {
            // The video is described as an e-commerce item: its id as SKU, its title as name, its
            // channel type and channel id as category and brand, and its transcript link. The
            // screen view is tracked with that item.
            EcommerceItem ecItem = new EcommerceItem();
            ecItem.setSku(mVideo.getId());
            ecItem.setName(mVideo.getTitle());
            ecItem.setCategory(String.valueOf(mVideo.getChannelType()));
            ecItem.setBrand(String.valueOf(mVideo.getChannelId()));
            ecItem.setLink(mVideo.getTranscriptLink());

            getTorvodorTracker().trackScreenView(ecItem, "/", SCREEN_NAME);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video_player, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass result is ignored; this method always reports the item as handled.
        super.onOptionsItemSelected(item);

        Log.d(TAG, "Selected option item = " + item.getTitle());

        UserSessionManager userSessionManager = UserSessionManager.getInstance(getApplicationContext());
        UserSession userSession  = userSessionManager.getSession();

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_add_to_my_playlist:
            // Only a session that exists and is signed out leads to sign-in; a null session falls
            // through to the playlist branch.
            if ((userSession != null) && (!userSession.isSignedIn())) {
                Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                startActivity(intent);
            }
            else {
                // A playlist request is sent and, at the same time, an analytics event labelled
                // with the video title; the event does not wait for the request's result.
                addVideoToMyPlaylist(mVideo);

                getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("addToMyVideoPlaylist")
                                .setLabel(mVideo.getTitle())
                                .build()
                );
            }

            break;

        default:
            break;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "*** onPause");

        super.onPause();

        // The player is released on every pause, and the dictionary view is told about the pause.
        mPlayerView.release();
        mDictionarySearchView.onPause();

        if (mActionBarHideHandler != null) {
            // Removing the pending hide stops the handler from touching the action bar while the
            // screen is in the background.
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) {
            // Stopping the timer ends onTimeElapsed ticks while paused.
            mTimer.stop();
        }

        if (mTranscriptWebView != null) {
            // The web transcript gets its own pause call whenever it exists.
            mTranscriptWebView.onPause();
        }
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "*** onStop");

        super.onStop();

        // Releases the player again and repeats the message and timer cleanup of onPause.
        mPlayerView.release();

        if (mActionBarHideHandler != null) {
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) {
            mTimer.stop();
        }
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "*** onResume");

        super.onResume();

        if (mDictionarySearchView != null) {
            // Only the dictionary and web views get resume calls; the player is not set up again
            // here.
            mDictionarySearchView.onResume();
        }

        if (mTranscriptWebView != null) {
            mTranscriptWebView.onResume();
        }

        getTracker().setScreenName(SCREEN_NAME);
        // A Google Analytics screen view is sent on every resume, in addition to the one tracked
        // once in onPostCreate.
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "*** onDestroy");

        super.onDestroy();

        // Releases the player and tells the dictionary view about destruction before the remaining
        // cleanup.
        mPlayerView.release();

        mDictionarySearchView.onDestroy();

        if (mActionBarHideHandler != null) {
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) {
            mTimer.stop();
        }

        if (mTranscriptView != null) {
            // Clears the list transcript's data, and then lets the web view run its own destroy
            // step.
            mTranscriptView.clearAll();
        }

        if (mTranscriptWebView != null) {
            mTranscriptWebView.onDestroy();
        }

        // Both fields become null after their last cleanup, so the null checks elsewhere in this
        // class skip them from then on.
        mActionBarHideHandler = null;
        mTimer = null;

        // Closes the database that onCreate opened through the same manager instance.
        mVocabularyManager.closeDatabase();
    }

    @Override
    public void onPlaying()
    {
        Log.d(TAG, "*** onPlaying");

        // Once playback begins, the action bar is hidden at once and the delayed hide is
        // cancelled, since it is no longer needed.
        if ((getSupportActionBar() != null) && (getSupportActionBar().isShowing())) {
            getSupportActionBar().hide();
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }
        mImageViewPreview.setVisibility(View.GONE);

        if (mTimer != null) {
            mTimer.stop();
            // Stop followed by play restarts the tick schedule each time playback resumes, for
            // example after a seek or a pause.
            mTimer.play();
        }

        if (mPausedToSearch) {
            // Any playing event, including one started from the controller, ends the
            // paused-for-lookup state, so a later panel collapse will not restart playback.
            mPausedToSearch = false;
        }

        if (mTranscriptView != null) {
            // change subtitle mode if it needs
            mTranscriptView.changeTopSubtitleMode();

            // display async transcript if we have one
            if (mHasAsyncTranslatedTranscript) {
                // The async translation row is shown only when a standard target-language subtitle
                // was requested.
                mTranscriptView.setAsyncTranslationVisible(true);
            }
            else {
                mTranscriptView.setAsyncTranslationVisible(false);
            }

            if (!mOnRangePlay) {
                // The toolbar is hidden during normal playback but stays visible during a range
                // play started from a transcript line.
                mTranscriptToolbar.setVisibility(View.GONE);
            }
        }

        if (mTranscriptWebView != null) {
            // display async transcript if we have one
            if (mHasAsyncTranslatedTranscript) {
                // The web transcript gets the same async translation visibility as the list.
                mTranscriptWebView.setAsyncTranslationVisible(true);
            }
            else {
                mTranscriptWebView.setAsyncTranslationVisible(false);
            }

            if (!mOnRangePlay) {
                mTranscriptToolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPaused()
    {
        Log.d(TAG, "*** onPaused");

        if (mTimer != null) {
            // The timer stops so no scroll ticks arrive while paused.
            mTimer.stop();
        }

        if ((mTranscriptView != null) && (!mPausedToSearch)) {
            // The toolbar comes back only when the user paused. A pause made for a lookup keeps
            // the toolbar hidden, so it does not cover the panel.
            mTranscriptToolbar.setVisibility(View.VISIBLE);
        }

        if ((mTranscriptWebView != null) && (!mPausedToSearch)) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStopped()
    {
        Log.d(TAG, "*** onStopped");

        if (mTimer != null) {
            mTimer.stop();
        }

        if (mTranscriptView != null) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
            // On stop, the toolbar is shown and the list's selected line is cleared.
            mTranscriptView.clearTranscriptItemSelection();
        }

        if (mTranscriptWebView != null) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBuffering(boolean isBuffering)
    {
        Log.d(TAG, "*** onBuffering");
    }

    @Override
    public void onSeekTo(int msecs)
    {
        Log.d(TAG, "*** onSeekTo: " + msecs);
    }

    @Override
    public void onTimeElapsed(int msecs)
    {
        // The seconds value is only used in the log line.
        int seconds = DateUtil.convertMillisToSeconds(msecs);
        Log.d(TAG, "*** onTimeElapsed: millis = " + msecs + ", seconds = " + seconds);

        // Scrolling starts once the original subtitle has been requested. Before the data arrives,
        // the list view receives the time without lines loaded.
        if ((mHasTranscriptLoaded) && (mTranscriptView != null)) {
            if (!mOnRangePlay) {
                // In normal play the list scrolls to the line covering the time. Only a
                // non-negative position is logged, and a negative result is ignored.
                int position = mTranscriptView.scrollToTimedPosition(msecs);
                if (position >= 0) {
                    Log.d(TAG, "*** scrollToTimedPosition: position = " + position);
                }
            }
            else {
                // During range play the list highlights the current line instead of scrolling, so
                // the clicked line stays in place.
                int position = mTranscriptView.highlightTimedPosition(msecs);
                Log.d(TAG, "*** highlightTimedPosition: position = " + position);
            }
        }

        if (mHasAsyncTranslatedTranscript) {
            TimedText text = null;
            if (mTranscriptView != null) {
                // Each tick asks the list for the async translated line at this time; a null
                // result means no line is shown.
                text = mTranscriptView.showAsyncTranslatedSubtitle(msecs);
                if (text != null) {
                    Log.d(TAG, "*** showAsyncTranslatedTimedText: text = " + text.getText());
                }
            }
            else if (mTranscriptWebView != null) {
            }
        }
    }

    @Override
    public void onRangePlayStart(int startMillis)
    {
        // Set from the RangePlayTimer created in onTranscriptItemPlayButtonClick.
        mOnRangePlay = true;
    }

    @Override
    public void onRangePlayStop(int stopMillis)
    {
        // Ends range-play mode, so the next ticks scroll the list again.
        mOnRangePlay = false;
    }

    /* ****************************************************************************************** *
     * TranscriptToolbar.TranscriptToolbarCallbacks interface
     * ****************************************************************************************** */
    @Override
    public void onToolbarButtonCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView.getId() == R.id.toggleButtonTranslation) {
            if (mTranscriptView != null) {
                // The translation toggle shows or hides the translated lines in the list only.
                mTranscriptView.setTranslationVisible(isChecked);
            }
        }
        else if (buttonView.getId() == R.id.toggleButtonTranscript) {
            if (mTranscriptView != null) {
                // Checking the transcript button swaps the web view out and the list in.
                // Unchecking hides the transcript content but leaves the list view itself visible.
                if (isChecked) {
                    if (mTranscriptWebView != null) {
                        mTranscriptWebView.setVisibility(View.GONE);
                    }
                    mTranscriptView.setVisibility(View.VISIBLE);
                    mTranscriptView.setTranscriptVisible(true);
                }
                else {
                    mTranscriptView.setTranscriptVisible(false);
                }
            }
        }
        else if (buttonView.getId() == R.id.toggleButtonTranscriptWebView) {
            if (mTranscriptWebView != null) {
                // Checking the web button swaps the list out. The page loads on the first check
                // only, because mHasTranscriptUrlLoaded is then set.
                if (isChecked) {
                    if (mTranscriptView != null) {
                        mTranscriptView.setVisibility(View.GONE);
                    }
                    mTranscriptWebView.setVisibility(View.VISIBLE);
                    mTranscriptWebView.setTranscriptVisible(true);

                    if (!mHasTranscriptUrlLoaded) {
                        mTranscriptWebView.loadUrl((mVideo.getTranscriptLink()));
                        mHasTranscriptUrlLoaded = true;
                    }
                }
                else {
                    // Unchecking hides the web transcript content but keeps the view in place.
                    mTranscriptWebView.setTranscriptVisible(false);
                }
            }
        }
    }

    /* ****************************************************************************************** *
     * TranscriptView.TranscriptCallbacks interface
     * ****************************************************************************************** */
    @Override
    public void onWordClick(final TimedText text, final ClickableTextView.Token token, int position)
    {
        // Key under which the tapped line's full text joins the context map.
        final String KEY_SENTENCE = "sentence";

        final String strWord = token.getToken();
        // Punctuation and other symbol tokens are ignored, so a tap on them changes nothing.
        if (TextParser.isSymbol(strWord)) {
            return;
        }

        Map<String, Object> mapContext = new HashMap<String, Object>();
        if (token.containsAttribute("linguisticContext")) {
            // A token tagged with linguistic context supplies its own map, which the sentence is
            // then added to. Other tokens start from an empty map.
            mapContext = (Map<String, Object>)token.getAttribute("linguisticContext");
        }
        mapContext.put(KEY_SENTENCE, text.getText());

        mLinguisticContext = (new Gson()).toJson(mapContext);
        Log.d(TAG, "*** linguisticContext: token = " + token.getToken() + " --> " + mLinguisticContext);

        // A sentence search takes the whole sentence, so the server word entry is fetched only for other
        // options and only when the token carries a TAG_ID; otherwise the free-text dictionary
        // search below is used.
        if ((mDictionarySearchOption != DictionarySearchView.SENTENCE_SEARCH)
                && (token.containsAttribute("TAG_ID"))) {
            final String entryId = (String)token.getAttribute("TAG_ID");
            // The panel is opened and the player paused before the request, so the entry appears
            // in an open panel over a paused video.
            expandDictionarySearchView();

            // pause player view
            if ((mPlayerView != null) && (mPlayerView.isPlaying())) {
                // The flag is set only if the video was actually playing, so collapsing the panel
                // later resumes only playback this lookup interrupted.
                mPausedToSearch = true;
                mPlayerView.pause();
                if (!mVideoPlayerController.isShowing()) {
                    mVideoPlayerController.show();
                }
            }

            // Uses the static lookup shared with other player screens; it passes this activity's
            // current languages and context, and the tag id as entry id.
            getDictionaryWordEntry(this, SCREEN_NAME, mDictionarySearchView, mVideo, mLinguisticContext,
                    mSourceLanguage, mTargetLanguage, entryId, strWord);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Idiom mode appends each tapped word to the search keyword, building a phrase
                    // over several taps. Sentence mode searches the whole line, and any other mode
                    // searches the word alone.
                    if (mDictionarySearchOption == DictionarySearchView.IDIOM_SEARCH) {
                        expandDictionarySearchView();
                        mDictionarySearchView.appendSearchKeyword(token.getToken());
                    }
                    else if (mDictionarySearchOption == DictionarySearchView.SENTENCE_SEARCH) {
                        mDictionarySearchView.search(text.getText(), false);
                    }
                    else {
                        mDictionarySearchView.search(token.getToken(), false);
                    }
                }
            });

            // pause player view
            if ((mPlayerView != null) && (mPlayerView.isPlaying())) {
                // The pause happens right after the UI work is posted, whichever mode was chosen.
                mPausedToSearch = true;
                mPlayerView.pause();
                if (!mVideoPlayerController.isShowing()) {
                    mVideoPlayerController.show();
                }
            }
        }
    }

    @Override
    public void onTranscriptItemClick(TimedText text, int position)
    {
        Log.d(TAG, "*** onTranscriptItemClick: position = " + position);

        if (mPlayerView != null) {
            // The player is paused without setting mPausedToSearch, so collapsing the dictionary
            // panel later does not resume playback.
            mPlayerView.pause();
            if (!mVideoPlayerController.isShowing()) {
                mVideoPlayerController.show();
            }
        }
    }

    @Override
    public void onTranscriptItemPlayButtonClick(TimedText text, int position)
    {
        Log.d(TAG, "*** onTranscriptItemPlayButtonClick: position = " + position);

        // SRT times are converted to milliseconds and cast to int; for an SRT time such as
        // 00:01:02,500 the value is 62500.
        int startMillis = (int)DateUtil.convertSRTPeriodFormatToMillis(text.getStartTime());
        int stopMillis = (int)DateUtil.convertSRTPeriodFormatToMillis(text.getEndTime());

        // A new range timer is made for each click and starts at once. Its start and stop
        // callbacks toggle mOnRangePlay.
        RangePlayTimer timer = new RangePlayTimer(mPlayerView, startMillis, stopMillis);
        timer.setRangePlayTimerListener(this);
        timer.play();
    }

    /* ****************************************************************************************** *
     * TranscriptView.TranscriptCallbacks interface
     * ****************************************************************************************** */
    @Override
    public void onBuyButtonClick()
    {
        // Opens the store screen and records the click as an analytics event with the label "ok".
        Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
        startActivity(intent);

        getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(SCREEN_NAME)
                        .setAction("onStoreClick")
                        .setLabel("ok")
                        .build()
        );
    }

    /* ****************************************************************************************** *
     * TranscriptWebViewCallbacks interface
     * ****************************************************************************************** */
    @Override
    public void onWebViewSelectionClick(final String text, final String linguisticContext)
    {
        // The web view supplies the context string as is, so no JSON map is built here.
        mLinguisticContext = linguisticContext;
        Log.d(TAG, "*** linguisticContext: text = " + text + " --> " + linguisticContext);

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Same choice as a list tap: idiom mode appends the selected text. Sentence and
                // word modes both search the selected text.
                if (mDictionarySearchOption == DictionarySearchView.IDIOM_SEARCH) {
                    expandDictionarySearchView();
                    mDictionarySearchView.appendSearchKeyword(text);
                }
                else if (mDictionarySearchOption == DictionarySearchView.SENTENCE_SEARCH) {
                    mDictionarySearchView.search(text, false);
                }
                else {
                    mDictionarySearchView.search(text, false);
                }
            }
        });

        // pause player view
        if ((mPlayerView != null) && (mPlayerView.isPlaying())) {
            // The player is paused after the search is posted, and the flag is set only if the
            // video was playing.
            mPausedToSearch = true;
            mPlayerView.pause();
            if (!mVideoPlayerController.isShowing()) {
                mVideoPlayerController.show();
            }
        }
    }

    /* ****************************************************************************************** *
     * DictionarySearchView.DictionarySearchCallbacks interface
     * ****************************************************************************************** */
    @Override
    public void onDictionarySearchOptionChanged(int option, DictionarySite dictionarySite)
    {
        // The option is kept for later taps and passed to the web transcript, which adjusts its
        // text selection to the mode.
        mDictionarySearchOption = option;

        if (mTranscriptWebView != null) {
            mTranscriptWebView.setSelectionMode(option);
        }
    }

    @Override
    public void onDictionarySearched(int option, DictionarySite dictionarySite, String url,
            String pageKey, String searchKeyword, boolean typewritten)
    {
        final String KEY_SL = "sl";
        final String KEY_TL = "tl";
        final String KEY_QUERY = "query";
        final String KEY_DIC = "dic";
        final String KEY_CHNL = "chnl";
        final String KEY_SRC = "src";

        // The panel opens on every search, typed or tapped.
        expandDictionarySearchView();

        if (typewritten) {
            // A typed search has no transcript origin, so the previous tap's context is dropped.
            // The drop also applies to a word saved from this search.
            mLinguisticContext = null;
        }
        // The previous word's definition text is cleared before the new page arrives.
        mDictionarySearchView.setDefinitionEditText("");

        Map<String, Object> mapEventLabel = new HashMap<String, Object>();
        Gson gson = new Gson();

        // A sentence search takes the whole sentence, so the word-level context is not merged into its
        // tracking label.
        if ((mLinguisticContext != null) && (option != DictionarySearchView.SENTENCE_SEARCH)) {
            mapEventLabel = gson.fromJson(mLinguisticContext,
                    new TypeToken<Map<String, Object>>() {}.getType());
        }
        mapEventLabel.put(KEY_QUERY, pageKey);
        mapEventLabel.put(KEY_SL, dictionarySite.getSourceLanguage());
        mapEventLabel.put(KEY_TL, dictionarySite.getTargetLanguage());
        mapEventLabel.put(KEY_DIC, dictionarySite.getId());
        // mVideo is read here without a null check; the video's channel and id identify where the
        // search happened.
        mapEventLabel.put(KEY_CHNL, mVideo.getChannelId());
        mapEventLabel.put(KEY_SRC, mVideo.getId());

        String eventLabel = gson.toJson(mapEventLabel);

        // The option value is part of the action name. A word search with option 0 gives
        // "dictionarySearch_0", the same action the backend word-entry lookup sends.
        getTorvodorTracker().trackEvent(SCREEN_NAME, "dictionarySearch_" + option, eventLabel);
    }

    @Override
    public void onDictionaryPageLoaded(int option, DictionarySite dictionarySite,
            String url, String pageKey, String searchKeyword, String data, String encoding,
            Vocabulary vocabulary)
    {
        // A definition is shown only when the loaded page produced a non-empty one. It is posted
        // to the UI thread because this callback may arrive from another thread.
        if ((vocabulary != null) && (vocabulary.getDefinition() != null)
                && (!vocabulary.getDefinition().equals(""))) {
            final String definition = vocabulary.getDefinition();
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    mDictionarySearchView.setDefinitionEditText(definition);
                }
            });
        }

        // The search text the page was loaded for, which save() hands back as the page key.
        mSearchedWord = searchKeyword;
    }

    @Override
    public boolean onDictionarySaved(int option, DictionarySite dictionarySite, String url,
            String pageKey, String searchKeyword, Vocabulary vocabulary)
    {
        boolean saved = false;

        // Sentence search results are never saved; the method then returns false.
        if ((option != DictionarySearchView.SENTENCE_SEARCH) && (vocabulary != null)) {
            // The page key becomes the saved word, and saveVocabulary accepts it only if it equals
            // the keyword of the last loaded page.
            vocabulary.setWord(pageKey);
            vocabulary.setLinguisticContext(mLinguisticContext);
            vocabulary.setDictionarySearchSite(dictionarySite.getId());
            vocabulary.setDictionarySearchUrl(url);
            // The channel type is set both as a field and as an attribute below, with the same
            // numeric value.
            vocabulary.setSourceChannelType(3);

            if (mVideo != null) {
                // Source channel, content type and content id are set only when a video is
                // present.
                vocabulary.setSourceChannelId(mVideo.getChannelId());
                vocabulary.setSourceContentType("video");
                vocabulary.setSourceContentId(mVideo.getId());
            }

            if (mVideo != null) {
                vocabulary.setAttribute("sourceChannelId", mVideo.getChannelId());
            }
            vocabulary.setAttribute("sourceChannelType", 3);
            vocabulary.setAttribute("sourceContentType", "video");

            // if we have definition similar dictionary word entry data, we copy it
            if (vocabulary.containsAttributeKey("definitions")) {
                // Structured definitions from a word entry are wrapped as {"definitions": ...} and
                // stored as the entry's JSON text.
                Map<String, Object> mapJson = new HashMap<String, Object>();
                mapJson.put("definitions", vocabulary.getAttribute("definitions"));

                Gson gson = new Gson();
                vocabulary.setJsonText(gson.toJson(mapJson));
            }

            // One UTC timestamp is used for created, updated and uploaded time, so a fresh save
            // has all three equal.
            long currentTimeMillis = DateUtil.getUTCDateTime().getMillis();
            vocabulary.setCreatedAt(currentTimeMillis);
            vocabulary.setUpdatedAt(currentTimeMillis);
            vocabulary.setUploadedAt(currentTimeMillis);

            // The result is returned to the dictionary view; false covers sentence searches, a
            // null vocabulary and any refusal inside saveVocabulary.
            saved = saveVocabulary(vocabulary);
        }

        return saved;
    }

    @Override
    public void onAudioRecordButtonClick(String phoneticText)
    {
    }

    /* ****************************************************************************************** *
     * Player and sub-title related utility methods
     * ****************************************************************************************** */
    private void expandDictionarySearchView()
    {
        // The panel opens to 30% only from fully collapsed; a panel already open is left at its
        // current position.
        if (mLayoutSlidingUpPanel.getSlideOffset() == 0) {
            mLayoutSlidingUpPanel.smoothSlideTo(0.3f, 0);
        }
    }

    private void collapseDictionarySearchView()
    {
        // Slides the panel fully closed; no code in this class calls it.
        mLayoutSlidingUpPanel.smoothSlideTo(0, 0);
    }

    protected boolean saveVocabulary(Vocabulary vocabulary)
    {
        boolean saved = false;

        // The save goes ahead only when the word matches the keyword of the last loaded dictionary
        // page; otherwise the method returns false and shows nothing.
        if ((vocabulary.getWord() != null) && (vocabulary.getWord().equals(mSearchedWord))) {
            try {
                int currentVocabSize = mVocabularyManager.getVocabularySize();
                // The limit comes from the "conf" shared preferences with a default of 0. With the
                // default, any size is at least the limit, so every save shows the warning and
                // returns false; with a limit of 500, the 500th entry is the last one allowed.
                int maxVocabSize = AndroidUtil.getSharedPreferenceInt(getApplication(), "conf", "maxVocabularySize", 0);

                if (currentVocabSize >= maxVocabSize) {
                    showVocabularySizeExceedWarnDialog(maxVocabSize);
                    return saved;
                }

                // An entry counts as existing when source language, target language, word and
                // source content URL all match.
                Vocabulary existEntry = mVocabularyManager.findByWordAndSourceContentUrl(
                        vocabulary.getSourceLanguage(), vocabulary.getTargetLanguage(),
                        vocabulary.getWord(), vocabulary.getSourceContentUrl());
                if (existEntry == null) {
                    mVocabularyManager.addVocabularyEntry(vocabulary);
                    mPrevSavedWord = vocabulary.getWord();
                    Toast.makeText(this, getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // The existing id is copied so that the update replaces that row instead of
                    // adding a duplicate.
                    vocabulary.setId(existEntry.getId());
                    mVocabularyManager.updateVocabularyEntry(vocabulary);
                    mPrevSavedWord = vocabulary.getWord();
                    Toast.makeText(this, getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                            Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                // Any database error is logged and false is returned, without a toast.
                Log.e(TAG, e.getMessage(), e);
                return saved;
            }

            // Reached only when the database call above did not throw.
            saved = true;
        }

        return saved;
    }

    protected void showVocabularySizeExceedWarnDialog(int maxVocabSize)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The limit is placed in the dialog message through the string resource's format argument.
        builder.setTitle(R.string.dialog_title_vocab_size_exceed)
                .setMessage(getString(R.string.dialog_message_vocab_size_exceed, maxVocabSize));

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // User cancelled the dialog
                dialog.cancel();
            }
        });

        // The dialog has only an OK button, which cancels it; nothing else changes.
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A file service is built only for a signed-in user. Otherwise null is returned, and both
     * subtitle downloads then do nothing.
     */
    private static FileSvcApi getFileServiceEndpoint(Context context) {
        String baseUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSessionManager usm = UserSessionManager.getInstance(context);
        UserSession userSession = usm.getSession();
        if (userSession.isSignedIn()) {
            return FileSvc.init(context, baseUrl);
        }
        else {
            return null;
        }
    }

    private void downloadSubtitle(Video video, String language, String trackKind)
    {
        FileSvcApi fileSvc = getFileServiceEndpoint(getApplicationContext());
        // The language must match the source language, so this method never loads a
        // foreign-language track into the original transcript.
        if ((fileSvc != null) && (language.equalsIgnoreCase(mSourceLanguage))) {
            UserSessionManager usm = UserSessionManager.getInstance(getApplicationContext());
            UserSession userSession = usm.getSession();
            Long userId = null;
            String deviceId = null;
            if (userSession.isSignedIn()) {
                final User user = userSession.getUser(getApplicationContext());
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }

            // The premium level is read now and captured, so the callback fills the list with the
            // level as it was at request time.
            final int premiumLevel = userSession.getPremiumLevel(getApplicationContext());
            final Long fUserId = userId;
            final String fDeviceId = deviceId;

            Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));
            String fileName = VideoDataHelper.getSubtitleFilename(video, language, trackKind);
            if (fileName != null) {
                // The flag and the checked transcript button are set before the request goes out,
                // even if it later fails.
                mHasTranscriptLoaded = true;
                mTranscriptToolbar.setTranscriptButtonChecked(true);
                // User id and device id come from the signed-in user. The endpoint check above
                // already requires sign-in, so both are normally filled.
                Call<ResponseBody> call = fileSvc.download(fUserId, fDeviceId, fileName);
                // The call runs asynchronously. Retrofit delivers the response or failure through
                // this callback, where toasts and view updates are made.
                call.enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Response<ResponseBody> response)
                    {
                        if (response.isSuccess()) {
                            ResponseBody body = response.body();
                            InputStream inputStream = body.byteStream();
                            try {
                                // The stream is parsed into the list as the original transcript. A
                                // parse error is only logged, and the sync download below still
                                // runs.
                                VideoDataHelper.loadSubtitleStreamToTranscriptView(
                                        premiumLevel, inputStream, mTranscriptView, VideoDataHelper.TRANSCRIPT_ORIGINAL);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                            if (mHasSyncTranslatedTranscript) {
                                // The sync translation is requested only after the original
                                // subtitle loaded, because its lines line up with the original's.
                                downloadTranslatedSubtitle(mVideo, mTargetLanguage, "syncTranslated");
                            }
                        }
                        else {
                            // error response, no access to resource?
                            int statusCode = response.code();
                            // The status code and message are joined for the log and the toast,
                            // for example "403 - Forbidden".
                            String errorMsg = statusCode + " - " + response.message();
                            try {
                                ResponseBody body = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + body.string());
                            } catch (IOException e) {
                            }
                            // The user sees a short toast with the status; the list keeps its help
                            // message.
                            Toast.makeText(VideoPlayerActivity.this, "Unable to fetch the subtitle: " + errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // something went completely south (like no internet connection)
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                        // A transport failure gets a toast without a status.
                        Toast.makeText(VideoPlayerActivity.this, "Unable to fetch the subtitle.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void downloadTranslatedSubtitle(Video video, String language, String trackKind)
    {
        FileSvcApi fileSvc = getFileServiceEndpoint(getApplicationContext());
        // The request goes ahead only when the languages differ and the requested language is the
        // user's language.
        if ((fileSvc != null) && (!mSourceLanguage.equalsIgnoreCase(mTargetLanguage))
                && (language.equalsIgnoreCase(mTargetLanguage))) {
            UserSessionManager usm = UserSessionManager.getInstance(getApplicationContext());
            UserSession userSession = usm.getSession();
            Long userId = null;
            String deviceId = null;
            if (userSession.isSignedIn()) {
                final User user = userSession.getUser(getApplicationContext());
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }

            final int premiumLevel = userSession.getPremiumLevel(getApplicationContext());
            final Long fUserId = userId;
            final String fDeviceId = deviceId;

            Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));
            String fileName = VideoDataHelper.getSubtitleFilename(video, language, trackKind);
            if (fileName != null) {
                // Track kinds other than "standard" and "syncTranslated" keep type 0, and neither
                // a translation flag nor a button changes for them.
                int transcriptType = 0;
                if (trackKind.equalsIgnoreCase("standard")) {
                    mHasAsyncTranslatedTranscript = true;
                    transcriptType = VideoDataHelper.TRANSCRIPT_ASYNC_TRANSLATED;
                    // mTranscriptView is used without a null check; onPostCreate calls this only
                    // after a subtitle check in the target language and only when the view
                    // exists.
                    mTranscriptView.setTranslationDataType(TranscriptAdapter.TRANSLATION_ASYNC_DATA);
                    // The list is switched to async translation data, and the translation button
                    // is pre-checked before the data arrives.
                    mTranscriptToolbar.setTranslationButtonChecked(true);
                }
                else if (trackKind.equalsIgnoreCase("syncTranslated")) {
                    // Sync translation sets its flag again here, though onPostCreate has usually
                    // set it already.
                    mHasSyncTranslatedTranscript = true;
                    transcriptType = VideoDataHelper.TRANSCRIPT_SYNC_TRANSLATED;
                    mTranscriptView.setTranslationDataType(TranscriptAdapter.TRANSLATION_SYNC_DATA);
                    mTranscriptToolbar.setTranslationButtonChecked(true);
                }
                final int fTranscriptType = transcriptType;

                Call<ResponseBody> call = fileSvc.download(fUserId, fDeviceId, fileName);
                call.enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Response<ResponseBody> response)
                    {
                        if (response.isSuccess()) {
                            // cool, we have data
                            ResponseBody body = response.body();
                            InputStream inputStream = body.byteStream();
                            try {
                                // The same loader as the original subtitle is used, with the
                                // captured type telling it which translation the stream holds.
                                VideoDataHelper.loadSubtitleStreamToTranscriptView(
                                        premiumLevel, inputStream, mTranscriptView, fTranscriptType);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                        else {
                            // error response, no access to resource?
                            int statusCode = response.code();
                            String errorMsg = statusCode + " - " + response.message();
                            try {
                                ResponseBody body = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + body.string());
                            } catch (IOException e) {
                            }
                            Toast.makeText(VideoPlayerActivity.this, "Unable to fetch the subtitle: " + errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // something went completely south (like no internet connection)
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                        Toast.makeText(VideoPlayerActivity.this, "Unable to fetch the subtitle.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * A dictionary service is built only for a signed-in user; otherwise null is returned and no
     * word-entry request is made.
     */
    private static DictionarySvcApi getDictionaryServiceEndpoint(Context context) {
        String baseUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSessionManager usm = UserSessionManager.getInstance(context);
        UserSession userSession = usm.getSession();
        if (userSession.isSignedIn()) {
            return DictionarySvc.init(context, baseUrl);
        }
        else {
            return null;
        }
    }

    /**
     * Shows the backend's entry of a tagged word in the dictionary panel and tracks the search
     * under the screen's name; the YouTube and audio players share it.
     */
    static void getDictionaryWordEntry(final BaseActivity activity, final String screenName,
            final DictionarySearchView dictionarySearchView, final Video video, final String linguisticContext,
            final String sourceLanguage, final String targetLanguage, String entryId, final String query)
    {
        final String KEY_SL = "sl";
        final String KEY_TL = "tl";
        final String KEY_ENTRY_ID = "entryId";
        final String KEY_WORD = "word";
        final String KEY_QUERY = "query";
        final String KEY_DIC = "dic";
        final String KEY_CHNL = "chnl";
        final String KEY_SRC = "src";

        // Without a signed-in user this method does nothing: no request, no panel change and no
        // toast.
        DictionarySvcApi dictionarySvc = getDictionaryServiceEndpoint(activity.getApplicationContext());
        if (dictionarySvc != null) {
            UserSessionManager usm = UserSessionManager.getInstance(activity.getApplicationContext());
            UserSession userSession = usm.getSession();
            Long userId = null;
            String deviceId = null;
            if (userSession.isSignedIn()) {
                final User user = userSession.getUser(activity.getApplicationContext());
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }

            final Long fUserId = userId;
            final String fDeviceId = deviceId;

            Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));
            // The entry id is the token's TAG_ID, sent with the user, the device and both
            // languages.
            Call<WordEntry> call = dictionarySvc.getWordEntry(entryId, userId, deviceId, sourceLanguage, targetLanguage);
            call.enqueue(new retrofit2.Callback<WordEntry>() {
                @Override
                public void onResponse(Response<WordEntry> response)
                {
                    if (response.isSuccess()) {
                        WordEntry wordEntry = response.body();
                        // The panel shows the returned entry directly, before the analytics label
                        // is built.
                        dictionarySearchView.showDictionary(wordEntry);

                        final String EVENT_LABEL_DEFAULT_DIC = "torvodor";
                        Map<String, Object> mapEventLabel = new HashMap<String, Object>();
                        Gson gson = new Gson();
                        // The label starts from the caller's context JSON when there is one. It
                        // then adds the query, the entry's id and word, the languages, the service
                        // dictionary name, the channel and the video id.
                        if (linguisticContext != null) {
                            mapEventLabel = gson.fromJson(linguisticContext,
                                    new TypeToken<Map<String, Object>>() {}.getType());
                        }
                        mapEventLabel.put(KEY_QUERY, query);
                        mapEventLabel.put(KEY_ENTRY_ID, wordEntry.getId());
                        mapEventLabel.put(KEY_WORD, wordEntry.getWord());
                        mapEventLabel.put(KEY_SL, sourceLanguage);
                        mapEventLabel.put(KEY_TL, targetLanguage);
                        mapEventLabel.put(KEY_DIC, EVENT_LABEL_DEFAULT_DIC);
                        mapEventLabel.put(KEY_CHNL, video.getChannelId());
                        mapEventLabel.put(KEY_SRC, video.getId());

                        String eventLabel = gson.toJson(mapEventLabel);

                        // Tracked with the same action name that a word search with option 0
                        // produces in onDictionarySearched.
                        activity.getTorvodorTracker().trackEvent(screenName,
                                "dictionarySearch_0", eventLabel);
                    }
                    else {
                        // error response, no access to resource?
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody body = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + body.string());
                        } catch (IOException e) {
                        }
                        // The error toast uses the passed activity as its context, since this
                        // method is static.
                        Toast.makeText(activity, "Unable to fetch the dictionary word entry: " + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // something went completely south (like no internet connection)
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    Toast.makeText(activity, "Unable to fetch the dictionary word entry.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * This endpoint never returns null; signed-in users get the variant built with the extra true
     * flag.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String baseUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSessionManager usm = UserSessionManager.getInstance(context);
        UserSession userSession = usm.getSession();
        if (userSession.isSignedIn()) {
            return VideoSvc.init(context, baseUrl, true);
        }
        else {
            return VideoSvc.init(context, baseUrl);
        }
    }

    private void addVideoToMyPlaylist(Video video)
    {
        final VideoSvcApi videoSvc = getVideoServiceEndpoint(getApplicationContext());

        UserSessionManager usm = UserSessionManager.getInstance(getApplicationContext());
        UserSession userSession = usm.getSession();
        // The user, user id and device id are read without checking sign-in. The menu handler
        // sends signed-out sessions to sign-in before calling this method.
        User user = userSession.getUser(getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        // The playlist record pairs the user's id and name with the video id and its channel id
        // and type.
        UserVideo userVideo = new UserVideo();
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());

        if (videoSvc != null) {
            Call<String> call = videoSvc.insertUserVideo(userId, deviceId, userVideo);
            call.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        // cool, we have data
                        String result = response.body();

                        // broadcast my playlist update event
                        Intent intent = new Intent("com.torvodor.android.reader.ACTION_ADD_TO_MY_VIDEO");
                        // On success an intent with this action is broadcast to any registered
                        // receivers, then a success toast is shown.
                        sendBroadcast(intent);

                        Toast.makeText(VideoPlayerActivity.this, R.string.msg_success_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // error response, no access to resource?
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody body = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + body.string());
                        } catch (IOException e) {
                        }
                        // Error responses and transport failures both show the same failure toast;
                        // only the log tells them apart.
                        Toast.makeText(VideoPlayerActivity.this, R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // something went completely south (like no internet connection)
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    Toast.makeText(VideoPlayerActivity.this, R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /* ****************************************************************************************** *
     * Video player UI related methods
     * ****************************************************************************************** */
    private VideoTextureView.OnTouchListener mVideoPlayerTouchListener = new VideoTextureView.OnTouchListener() {
        @Override
        public void onVideoPlayerViewTouched(MotionEvent event) {
            Log.d(TAG, "*** VideoPlayer:onTouch = ACTION_UP");
            final ActionBar actionBar = getSupportActionBar();
            // A touch while the controller is hidden shows it. The action bar appears too only if
            // the video is paused, and a new delayed hide is then scheduled.
            if (!mVideoPlayerController.isShowing()) {
                mVideoPlayerController.show();
                if ((actionBar != null) && (!actionBar.isShowing()) && (!mPlayerView.isPlaying())) {
                    actionBar.show();

                    Message msg = Message.obtain();
                    msg.what = HIDE_ACTIONBAR;
                    mActionBarHideHandler.sendMessageDelayed(msg, 3000);
                }
            }
            else {
                // A touch while the controller is showing hides both the controller and the action
                // bar.
                mVideoPlayerController.hide();
                if ((actionBar != null) && (actionBar.isShowing())) {
                    actionBar.hide();
                }
            }
        }
    };

    /* ****************************************************************************************** *
     * ActionBarHideHandler class
     * ****************************************************************************************** */
    private static class ActionBarHideHandler extends Handler {
        /**
         * A weak reference lets a delayed hide message stay queued without holding the activity in
         * memory.
         */
        private final WeakReference<VideoPlayerActivity> mActivityRef;

        public ActionBarHideHandler(VideoPlayerActivity activity) {
            mActivityRef = new WeakReference<VideoPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "*** handleMessage: msg = " + msg.what);

            if (msg.what == HIDE_ACTIONBAR) {
                // Removing queued copies means that several scheduled hides result in a single
                // hide.
                removeMessages(HIDE_ACTIONBAR);
                ActionBar actionBar = mActivityRef.get().getSupportActionBar();
                if ((actionBar != null) && (actionBar.isShowing())) {
                    actionBar.hide();
                }
            }
        }
    }
}
