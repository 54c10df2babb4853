// Stand-in for YouTubePlayer of the YouTube Android Player API, which no registry here serves.
// A plain player without picture or sound: it keeps the cued video, its position and whether it plays.
// While playing, the position advances with the elapsed time (SystemClock.elapsedRealtime). It has no
// video data, so the duration is unknown (0) and playback never ends by itself.
package com.google.android.youtube.player;

import android.os.SystemClock;

/**
 * A concrete class here, whereas the YouTube Android Player API declares YouTubePlayer as an
 * interface.
 */
public class YouTubePlayer {

    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    public enum ErrorReason {
        UNKNOWN
    }

    /**
     * Called synchronously from the player call that causes the change. onAdStarted, onVideoEnded
     * and onError are never called by the stand-in.
     */
    public interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Called synchronously from the player call that causes the change. onStopped and onBuffering
     * are never called by the stand-in.
     */
    public interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    private String mVideoId;
    private boolean mPlaying;
    private boolean mStarted;
    /** The position at mPositionSetAt. */
    private int mPositionMillis;
    private long mPositionSetAt;

    private PlayerStateChangeListener mPlayerStateChangeListener;
    private PlaybackEventListener mPlaybackEventListener;

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        mPlayerStateChangeListener = listener;
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        mPlaybackEventListener = listener;
    }

    public void cueVideo(String videoId) {
        pause();
        mVideoId = videoId;
        mStarted = false;
        mPositionMillis = 0;
        if (mPlayerStateChangeListener != null) {
            mPlayerStateChangeListener.onLoading();
            mPlayerStateChangeListener.onLoaded(videoId);
        }
    }

    public void loadVideo(String videoId) {
        cueVideo(videoId);
        play();
    }

    /**
     * Does nothing while no video is cued or while already playing.
     */
    public void play() {
        if (mVideoId == null || mPlaying) {
            return;
        }
        mPositionSetAt = SystemClock.elapsedRealtime();
        mPlaying = true;
        if (!mStarted) {
            mStarted = true;
            if (mPlayerStateChangeListener != null) {
                mPlayerStateChangeListener.onVideoStarted();
            }
        }
        if (mPlaybackEventListener != null) {
            mPlaybackEventListener.onPlaying();
        }
    }

    public void pause() {
        if (!mPlaying) {
            return;
        }
        mPositionMillis = getCurrentTimeMillis();
        mPlaying = false;
        if (mPlaybackEventListener != null) {
            mPlaybackEventListener.onPaused();
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void seekToMillis(int milliSeconds) {
        mPositionMillis = milliSeconds;
        mPositionSetAt = SystemClock.elapsedRealtime();
        if (mPlaybackEventListener != null) {
            mPlaybackEventListener.onSeekTo(milliSeconds);
        }
    }

    public int getCurrentTimeMillis() {
        if (!mPlaying) {
            return mPositionMillis;
        }
        return mPositionMillis + (int) (SystemClock.elapsedRealtime() - mPositionSetAt);
    }

    public int getDurationMillis() {
        return 0;
    }

    /**
     * The cued video's id, or null before any cue (stand-in only: lets a test read the player).
     */
    public String getVideoId() {
        return mVideoId;
    }
}
