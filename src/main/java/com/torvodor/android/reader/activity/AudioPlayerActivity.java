package com.torvodor.android.reader.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.media.AudioPlayerController;
import com.torvodor.android.lib.media.AudioPlayerService;
import com.torvodor.android.lib.media.AudioPlayerView;
import com.torvodor.android.lib.media.PlaybackEventListener;
import com.torvodor.android.lib.media.PlayerTimer;
import com.torvodor.android.lib.media.RangePlayTimer;
import com.torvodor.android.lib.slidinguppanel.SlidingUpPanelLayout;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.lib.widget.text.ClickableTextView;
import com.torvodor.android.lib.widget.text.TextParser;
import com.torvodor.android.reader.R;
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
 * Plays an audio (channel type 4) through the started and bound AudioPlayerService, so that it goes
 * on while the screen is in the background or closed, with its transcript as in
 * VideoPlayerActivity. The service's notification reopens this screen without extras: it then
 * shows the audio the service plays.
 */
public class AudioPlayerActivity extends BaseActivity
    implements DictionarySearchView.DictionarySearchCallbacks,
        TranscriptToolbar.TranscriptToolbarCallbacks,
        TranscriptView.TranscriptCallbacks,
        TranscriptWebView.TranscriptWebViewCallbacks,
        PlaybackEventListener,
        PlayerTimer.PlayerTimerListener,
        RangePlayTimer.RangePlayTimerListener
{
    private static final String SCREEN_NAME = "AudioPlayer";

    public static final String PARAM_NAME_DATA = "data";

    private static final String TAG = AudioPlayerActivity.class.getSimpleName();

    /**
     * The audio last given to the service, for a screen opened from the notification.
     */
    private static Video sPlayingAudio;

    private SlidingUpPanelLayout mLayoutSlidingUpPanel;
    private AudioPlayerView mAudioPlayerView;
    private AudioPlayerController mAudioPlayerController;
    private AudioPlayerService mAudioService;
    private TranscriptView mTranscriptView;
    private TranscriptWebView mTranscriptWebView;
    private TranscriptToolbar mTranscriptToolbar;
    private DictionarySearchView mDictionarySearchView;
    private Video mVideo;

    /**
     * True when the screen was started with an audio to play, false when it shows the audio the
     * service already plays.
     */
    private boolean mNewAudio;

    private String mSourceLanguage;
    private String mTargetLanguage;
    private boolean mHasTranscriptLoaded;
    private boolean mHasAsyncTranslatedTranscript;
    private int mDictionarySearchOption = 1;
    private boolean mOnRangePlay;
    private VocabularyManager mVocabularyManager;
    private String mSearchedWord;
    private String mLinguisticContext;
    private PlayerTimer mTimer;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            mAudioService = ((AudioPlayerService.AudioServiceBinder)binder).getService();
            mAudioService.setMediaPlayerStateListener(mAudioPlayerController);
            mAudioPlayerView.setAudioPlayerService(mAudioService);

            if (mNewAudio) {
                sPlayingAudio = mVideo;
                mAudioService.setAudioTitle(mVideo.getTitle());
                mAudioService.setDataSource(VideoDataHelper.getContentResourceUrl(mVideo));
            }
            else {
                mAudioPlayerController.show();
                if (mAudioService.isPlaying()) {
                    onPlaying();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mAudioService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mVideo = (Video)getIntent().getSerializableExtra(PARAM_NAME_DATA);
        mNewAudio = (mVideo != null);
        if (mVideo == null) {
            mVideo = sPlayingAudio;
        }
        if (mVideo == null) {
            Log.e(TAG, "*** No audio to play.");
            finish();
            return;
        }

        setContentView(R.layout.activity_audio_player);

        VocabularyManager.initializeInstance(new VocabularyDBHelper(getApplicationContext()));
        mVocabularyManager = VocabularyManager.getInstance();
        try {
            mVocabularyManager.openDatabase();
        }
        catch (Exception e) {
            Log.e(TAG, "VocabularyManager failed to open!", e);
        }

        mAudioPlayerView = (AudioPlayerView)findViewById(R.id.audioPlayerView);
        mAudioPlayerController = (AudioPlayerController)findViewById(R.id.playerController);
        mAudioPlayerView.setMediaController(mAudioPlayerController);
        mAudioPlayerController.setPlaybackEventListener(this);
        mAudioPlayerView.setOnTouchListener(new AudioPlayerView.OnTouchListener() {
            @Override
            public void onAudioPlayerViewTouched(MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mAudioPlayerController.show();
                }
            }
        });

        mAudioPlayerView.setTitle(mVideo.getTitle());
        String thumbUrl = VideoDataHelper.getSmallThumbnailUrl(mVideo);
        if ((thumbUrl != null) && (!thumbUrl.trim().equals(""))) {
            mAudioPlayerView.setThumbnailImage(thumbUrl);
        }

        mTimer = new PlayerTimer(mAudioPlayerView);
        mTimer.setPlayerTimerListener(this);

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
        // audio's link is shown instead.
        FrameLayout layoutTranscript = (FrameLayout)findViewById(R.id.layoutTranscript);
        String helpMessage = VideoDataHelper.getVideoInformationHtml(getApplicationContext(), mVideo);
        if ((!VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage, "standard"))
                && (VideoDataHelper.hasTranscriptLink(mVideo))) {
            mTranscriptWebView = new TranscriptWebView(getApplicationContext());
            layoutTranscript.addView(mTranscriptWebView);
            mTranscriptWebView.setCallbackContainer(this);
            mTranscriptWebView.setPageLanguage(mSourceLanguage);
            mTranscriptWebView.showHelpMessage(helpMessage);
            mTranscriptWebView.loadUrl(mVideo.getTranscriptLink());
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
            mTranscriptToolbar.setTranscriptWebViewButtonVisible(false);

            downloadSubtitle(mSourceLanguage, "standard", VideoDataHelper.TRANSCRIPT_ORIGINAL);
            // A translation in step with the subtitle is preferred to a track of its own timing.
            if (!mSourceLanguage.equalsIgnoreCase(mTargetLanguage)) {
                if (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage, "syncTranslated")) {
                    downloadSubtitle(mTargetLanguage, "syncTranslated",
                            VideoDataHelper.TRANSCRIPT_SYNC_TRANSLATED);
                }
                else {
                    downloadSubtitle(mTargetLanguage, "standard", VideoDataHelper.TRANSCRIPT_ASYNC_TRANSLATED);
                }
            }
        }

        // Started as well as bound, so that the service outlives this screen and the audio goes on.
        startService(new Intent(this, AudioPlayerService.class));
        bindService(new Intent(this, AudioPlayerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mDictionarySearchView.onResume();
        if (mTranscriptWebView != null) {
            mTranscriptWebView.onResume();
        }
        if (mAudioPlayerView.isPlaying()) {
            mTimer.play();
        }

        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The audio goes on playing in the background; only the transcript stops following it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        mTimer.stop();
        mDictionarySearchView.onPause();
        if (mTranscriptWebView != null) {
            mTranscriptWebView.onPause();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Finished in onCreate: nothing was set up.
        if (mVideo == null) {
            return;
        }

        mTimer.stop();
        mAudioPlayerView.release();
        unbindService(mServiceConnection);
        mDictionarySearchView.onDestroy();
        if (mTranscriptView != null) {
            mTranscriptView.clearAll();
        }
        if (mTranscriptWebView != null) {
            mTranscriptWebView.onDestroy();
        }
        mVocabularyManager.closeDatabase();
    }

    /**
     * Loads one subtitle track into the transcript view; as in VideoPlayerActivity the files are
     * for signed-in users only.
     */
    private void downloadSubtitle(String language, String trackKind, final int transcriptType)
    {
        UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
        String fileName = VideoDataHelper.getSubtitleFilename(mVideo, language, trackKind);
        if ((!userSession.isSignedIn()) || (fileName == null)) {
            return;
        }

        if (transcriptType == VideoDataHelper.TRANSCRIPT_ORIGINAL) {
            mHasTranscriptLoaded = true;
            mTranscriptToolbar.setTranscriptButtonChecked(true);
        }
        else {
            // data type 1: translation with its own timing, 2: translation in step with the subtitle
            mHasAsyncTranslatedTranscript = (transcriptType == VideoDataHelper.TRANSCRIPT_ASYNC_TRANSLATED);
            mTranscriptView.setTranslationDataType(mHasAsyncTranslatedTranscript ? 1 : 2);
            mTranscriptToolbar.setTranslationButtonChecked(true);
        }

        User user = userSession.getUser(getApplicationContext());
        final int premiumLevel = userSession.getPremiumLevel(getApplicationContext());
        FileSvc.init(getApplicationContext(), AndroidUtil.getSecuredServiceUrl(getApplicationContext()))
                .download(user.getId(), user.getUserDevice().getDeviceId(), fileName)
                .enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response)
            {
                if (response.isSuccess()) {
                    try {
                        VideoDataHelper.loadSubtitleStreamToTranscriptView(premiumLevel,
                                response.body().byteStream(), mTranscriptView, transcriptType);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                else {
                    String errorMsg = response.code() + " - " + response.message();
                    Log.e(TAG, "*** RetrofitError: " + errorMsg);
                    Toast.makeText(AudioPlayerActivity.this, "Unable to fetch the subtitle: " + errorMsg,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                Toast.makeText(AudioPlayerActivity.this, "Unable to fetch the subtitle.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* ****************************************************************************************** *
     * PlaybackEventListener, PlayerTimerListener and RangePlayTimerListener interfaces
     * ****************************************************************************************** */
    @Override
    public void onPlaying()
    {
        mAudioService.showNotification();

        mTimer.stop();
        mTimer.play();

        if (mTranscriptView != null) {
            mTranscriptView.changeTopSubtitleMode();
            mTranscriptView.setAsyncTranslationVisible(mHasAsyncTranslatedTranscript);
        }
        // During a range play the toolbar stays, so the user can still switch views.
        if (!mOnRangePlay) {
            mTranscriptToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPaused()
    {
        mTimer.stop();
        mTranscriptToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopped()
    {
        mTimer.stop();
        mAudioService.cancelNotification();
        mTranscriptToolbar.setVisibility(View.VISIBLE);
        if (mTranscriptView != null) {
            mTranscriptView.clearTranscriptItemSelection();
        }
    }

    @Override
    public void onBuffering(boolean isBuffering)
    {
    }

    @Override
    public void onSeekTo(int msecs)
    {
    }

    @Override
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
        if (mHasAsyncTranslatedTranscript) {
            mTranscriptView.showAsyncTranslatedSubtitle(msecs);
        }
    }

    @Override
    public void onRangePlayStart(int startMillis)
    {
        mOnRangePlay = true;
    }

    @Override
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
        if (TextParser.isSymbol(token.getToken())) {
            return;
        }

        // The sentence of the line is kept with the word, as in VideoPlayerActivity.
        Map<String, Object> mapContext = new HashMap<String, Object>();
        if (token.containsAttribute("linguisticContext")) {
            mapContext = (Map<String, Object>)token.getAttribute("linguisticContext");
        }
        mapContext.put("sentence", text.getText());
        mLinguisticContext = (new Gson()).toJson(mapContext);

        searchDictionary((mDictionarySearchOption == 3) ? text.getText() : token.getToken());
    }

    @Override
    public void onTranscriptItemClick(TimedText text, int position)
    {
        if (mAudioPlayerView.isPlaying()) {
            mAudioPlayerView.pause();
        }
    }

    @Override
    public void onTranscriptItemPlayButtonClick(TimedText text, int position)
    {
        int startMillis = (int)DateUtil.convertSRTPeriodFormatToMillis(text.getStartTime());
        int stopMillis = (int)DateUtil.convertSRTPeriodFormatToMillis(text.getEndTime());

        RangePlayTimer timer = new RangePlayTimer(mAudioPlayerView, startMillis, stopMillis);
        timer.setRangePlayTimerListener(this);
        timer.play();
    }

    @Override
    public void onBuyButtonClick()
    {
        startActivity(new Intent(getApplicationContext(), StoreActivity.class));
    }

    @Override
    public void onWebViewSelectionClick(String text, String linguisticContext)
    {
        mLinguisticContext = linguisticContext;
        searchDictionary(text);
    }

    /* ****************************************************************************************** *
     * DictionarySearchView.DictionarySearchCallbacks interface
     * ****************************************************************************************** */
    @Override
    public void onDictionarySearchOptionChanged(int option, DictionarySite dictionarySite)
    {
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
        mDictionarySearchView.setDefinitionEditText("");
    }

    @Override
    public void onDictionaryPageLoaded(int option, DictionarySite dictionarySite,
            String url, String pageKey, String searchKeyword, String data, String encoding,
            final Vocabulary vocabulary)
    {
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
        if ((option == 3) || (vocabulary == null) || (!pageKey.equals(mSearchedWord))) {
            return false;
        }

        int maxVocabSize = AndroidUtil.getSharedPreferenceInt(getApplication(), "conf", "maxVocabularySize", 0);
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
        vocabulary.setAttribute("sourceContentType", "audio");

        Vocabulary existEntry = mVocabularyManager.findByWordAndSourceContentUrl(vocabulary.getSourceLanguage(),
                vocabulary.getTargetLanguage(), pageKey, vocabulary.getSourceContentUrl());
        if (existEntry == null) {
            mVocabularyManager.addVocabularyEntry(vocabulary);
        }
        else {
            vocabulary.setId(existEntry.getId());
            mVocabularyManager.updateVocabularyEntry(vocabulary);
        }
        Toast.makeText(this, getString(R.string.msg_saved_word, pageKey), Toast.LENGTH_SHORT).show();

        return true;
    }

    @Override
    public void onAudioRecordButtonClick(String phoneticText)
    {
    }

    /**
     * The idiom search (option 2) gathers the tapped words in the search field; the others search
     * at once. Called from the transcript page's script as well, hence on the UI thread.
     */
    private void searchDictionary(final String keyword)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mDictionarySearchOption == 2) {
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
        if (mLayoutSlidingUpPanel.getSlideOffset() == 0) {
            mLayoutSlidingUpPanel.smoothSlideTo(0.3f, 0);
        }
    }
}
