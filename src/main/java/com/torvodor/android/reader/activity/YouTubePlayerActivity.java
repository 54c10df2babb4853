/*
 * Plays a YouTube video inside a support fragment and feeds its playback events to the transcript
 * machinery of the parent class. onCreate reads the Video, opens the vocabulary, sizes the player
 * and starts asynchronous player setup before building the transcript. When setup succeeds,
 * onInitializationSuccess stores the player, creates the timer and cues the video. Range plays run
 * on a new range timer that reports its start and stop back to the parent.
 */
package com.torvodor.android.reader.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.torvodor.android.lib.activity.GoogleDeveloperKey;
import com.torvodor.android.lib.media.YouTubeRangePlayTimer;
import com.torvodor.android.lib.media.YouTubeTimer;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.VideoDataHelper;
import com.torvodor.android.reader.model.Video;

/**
 * Plays a YouTube video (channel type 2) in the YouTube player with its transcript, as
 * VideoPlayerActivity does for its own videos; YouTubeTimer and YouTubeRangePlayTimer drive the
 * transcript.
 */
public class YouTubePlayerActivity extends TranscriptPlayerActivity
    implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlaybackEventListener,
        YouTubeTimer.YouTubeTimerListener,
        YouTubeRangePlayTimer.RangePlayTimerListener
{
    /**
     * The screen name used for analytics and for dictionary search tracking.
     */
    private static final String SCREEN_NAME = "YouTubePlayer";

    private static final String TAG = YouTubePlayerActivity.class.getSimpleName();

    /**
     * Null until onInitializationSuccess, and it stays null if setup fails, so each use checks it.
     */
    private YouTubePlayer mPlayer;
    /**
     * Created together with mPlayer, so it is null until setup succeeds.
     */
    private YouTubeTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_youtube_player);

        // Read before openVocabulary and setUpTranscript, which expects mVideo to be set.
        mVideo = (Video)getIntent().getSerializableExtra(PARAM_NAME_DATA);

        openVocabulary();

        // Keeps the 358:640 aspect ratio of VideoPlayerActivity's player.
        ViewGroup.LayoutParams lp = findViewById(R.id.layoutPlayer).getLayoutParams();
        // 358 / 640 is 0.559375, so a 1080-pixel-wide window gives a player height of 604 after
        // truncation.
        lp.height = (int)(AndroidUtil.getWindowSize(this).widthPixels * 0.559375);

        YouTubePlayerSupportFragment playerFragment = (YouTubePlayerSupportFragment)getSupportFragmentManager()
                .findFragmentById(R.id.youTubePlayerFragment);
        // Setup finishes later through onInitializationSuccess or onInitializationFailure on this
        // activity.
        playerFragment.initialize(GoogleDeveloperKey.DEVELOPER_KEY, this);

        setUpTranscript();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        resumeTranscript();

        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Playback pauses when the screen leaves the foreground.
        if (mPlayer != null) {
            mPlayer.pause();
        }
        pauseTranscript();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The timer exists only if setup succeeded, so it is stopped only when present.
        if (mTimer != null) {
            mTimer.stop();
        }
        releaseTranscript();
    }

    @Override
    protected void playTimer()
    {
        // mTimer is created in onInitializationSuccess, and this relies on that having run.
        mTimer.play();
    }

    @Override
    protected void stopTimer()
    {
        mTimer.stop();
    }

    @Override
    protected void playRange(int startMillis, int stopMillis)
    {
        if (mPlayer == null) {
            return;
        }
        // A new range timer is made for each play and reports to this activity, which sets and
        // clears the range-play flag.
        YouTubeRangePlayTimer timer = new YouTubeRangePlayTimer(mPlayer, startMillis, stopMillis);
        timer.setRangePlayTimerListener(this);
        timer.play();
    }

    @Override
    protected String getSourceContentType()
    {
        // Saved as the source content type of each word taken from this screen.
        return "video";
    }

    @Override
    protected String getScreenName()
    {
        return SCREEN_NAME;
    }

    @Override
    protected void pausePlayer()
    {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /* ****************************************************************************************** *
     * YouTubePlayer.OnInitializedListener interface
     * ****************************************************************************************** */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
    {
        mPlayer = player;
        mPlayer.setPlaybackEventListener(this);

        mTimer = new YouTubeTimer(mPlayer);
        mTimer.setYouTubeTimerListener(this);

        // A restored player keeps its own video and position, so only a fresh player is given the
        // video. Cueing loads it without starting playback.
        if (!wasRestored) {
            mPlayer.cueVideo(VideoDataHelper.getYouTubeVideoId(mVideo));
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason)
    {
        // After a failure mPlayer stays null, so pausePlayer and playRange do nothing.
        Log.e(TAG, "*** YouTube player initialization failed: " + errorReason);
        Toast.makeText(this, "Unable to start the YouTube player.", Toast.LENGTH_SHORT).show();
    }
}
