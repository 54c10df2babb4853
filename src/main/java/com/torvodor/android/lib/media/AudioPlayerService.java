/*
 * Plays one audio source at a time through Android's MediaPlayer, inside a service that clients
 * reach through the binder's getService and drive with start, pause and seekTo. setDataSource
 * frees any old player and prepares a new one asynchronously. start then plays a prepared player,
 * marks RESUME_PLAY while preparation runs, or reopens the last path after release, and onPrepared
 * finishes whichever start is pending. mSeekPositionWhenPrepared is the shared position: release
 * and pause save it, while start, onPrepared and seekToOnPause apply it and reset it to -1.
 * showNotification posts an ongoing notification that opens AudioPlayerActivity, and onDestroy
 * cancels it along with the player.
 */
package com.torvodor.android.lib.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.torvodor.android.reader.R;
import com.torvodor.android.reader.activity.AudioPlayerActivity;

import java.io.IOException;

/**
 * Started and bound service that owns one MediaPlayer at a time; the player is created lazily by
 * openAudio and dropped by release, and mSeekPositionWhenPrepared carries the playback position
 * across that gap.
 */
public class AudioPlayerService extends Service {
    private static final String TAG = AudioPlayerService.class.getSimpleName();

    /**
     * One fixed id, so each showNotification replaces the previous notification, and
     * cancelNotification and onDestroy remove it.
     */
    private static final int NOTIFICATION_ID = 1234;

    public enum State {
        UNINITIALIZED,      // idle
        PLAY,               // playing
        STOP,               // stopped
        PAUSE,              // paused
        END,                // end of stream
        RESUME_PLAY,        // play after prepared
        ERROR               // error occurred
    }

    /**
     * The same binder is returned to every client, and its getService hands back this service
     * object, so clients call its methods directly.
     */
    private final IBinder mAudioServiceBinder = new AudioServiceBinder();
    private MediaPlayerStateChangeListener mPlayerStateListener;
    private NotificationManager mNM;
    private MediaPlayer mMediaPlayer;
    /**
     * Holds the last percent from onBufferingUpdate; it survives release but is reported only
     * while a player exists.
     */
    private int mCurrentBufferPercentage;
    /**
     * Set to PLAY by start, PAUSE by pause and END on completion; seekTo and seekToOnPause use it
     * to choose between seeking now and storing the position for later.
     */
    private State mCurrentState;
    /**
     * Read only by onPrepared, where RESUME_PLAY makes it start playback; release copies
     * mCurrentState into it.
     */
    private State mTargetState;
    /**
     * Position in milliseconds to apply on the next start, onPrepared or seekToOnPause; -1 means
     * none. Example: pausing at 42000 stores 42000, and the next start seeks there and resets it
     * to -1.
     */
    private int mSeekPositionWhenPrepared = -1;
    /**
     * False from player creation until onPrepared; start uses it to hold playback back while
     * prepareAsync runs.
     */
    private boolean mIsPrepared;

    /**
     * Kept after release, so start can reopen the same source through openAudio.
     */
    private String mPath;
    /**
     * Used as both the ticker and the text of the notification, so setAudioTitle must come before
     * showNotification for a new title to appear.
     */
    private String mAudioTitle = "test";

    public class AudioServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * openAudio, start and pause call this listener with no null check, so it must be set before
     * setDataSource or start.
     */
    public void setMediaPlayerStateListener(MediaPlayerStateChangeListener listener) {
        mPlayerStateListener = listener;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "*** onBind");
        return mAudioServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "*** onUnbind");
        // When the last client leaves, a stopped or paused player is freed; a playing one goes on,
        // as AudioPlayerView.release leaves it. Returning false means onRebind is not called, so a
        // new client goes through onBind again.
        if (!isPlaying()) {
            release();
        }
        return false;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "*** onCreate");
        // seekTo stores positions while in UNINITIALIZED, and seekToOnPause drops them.
        mCurrentState = State.UNINITIALIZED;
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "*** onDestroy");
        // Removes the ongoing notification, which users cannot swipe away, before the player is
        // freed.
        mNM.cancel(NOTIFICATION_ID);
        release();
        super.onDestroy();
    }

    /**
     * A new audio: the player of the one before, playing or not, is stopped and freed, and the
     * new one starts from its beginning.
     */
    public void setDataSource(String path) {
        release();
        // release has just stored the old audio's position; clearing it makes the new audio begin
        // at 0 instead of at that offset.
        mSeekPositionWhenPrepared = -1;
        mPath = path;
        // With the position cleared, onPrepared starts the new audio only if mTargetState is
        // RESUME_PLAY; otherwise the audio just prepares and waits for start.
        openAudio();
    }

    private void openAudio() {
        Log.d(TAG, "*** openAudio: " + mCurrentState.name() + ", " + mPath);
        // Sent before the player exists, so a listener hears onPreparing even when opening fails
        // and onEnded follows.
        mPlayerStateListener.onPreparing();
        try {
            // A new player is made on each call; setDataSource releases the old one first, and
            // start calls this only when none exists.
            mMediaPlayer = new MediaPlayer();
            mIsPrepared = false;
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off, and it
            // needs the WAKE_LOCK permission.
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // With a null path no data source is set, so prepareAsync throws
            // IllegalStateException. A player that cannot be opened is freed below and the
            // listener hears that playback has ended, so the next start opens a new one.
            if (mPath != null) {
                // setDataSource throws IllegalArgumentException, SecurityException or IOException
                // for a path it cannot use; each is caught below and ends in openFailed.
                mMediaPlayer.setDataSource(mPath);
            }
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            // Returns at once; mIsPrepared stays false until the prepared callback runs.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        } catch(IllegalArgumentException ex) {
            Log.d(TAG, "error: " + ex.getMessage(), ex);
            openFailed();
        } catch(SecurityException ex) {
            Log.d(TAG, "error: " + ex.getMessage(), ex);
            openFailed();
        } catch(IllegalStateException ex) {
            Log.d(TAG, "error: " + ex.toString(), ex);
            openFailed();
        } catch(IOException ex) {
            Log.e(TAG, "error: " + ex.getMessage(), ex);
            openFailed();
        }
    }

    /** Frees a player that could not be opened and tells the listener that playback ended. */
    private void openFailed() {
        // Unlike release, this saves no position, so mSeekPositionWhenPrepared keeps its earlier
        // value.
        mMediaPlayer.release();
        mMediaPlayer = null;
        mPlayerStateListener.onEnded();
    }

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "*** onCompletion");
            // END makes seekTo store a position for seekToOnPause or start to apply; the prepared
            // player is kept, so start can play again without reopening.
            mCurrentState = State.END;
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onEnded();
            }
        }
    };

    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            mCurrentBufferPercentage = percent;
        }
    };

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.d(TAG, "*** onPrepared: currentState = " + mCurrentState
                    + ", targetState = " + mTargetState + ", position = " + mSeekPositionWhenPrepared);
            // Set before the listener is told, so a listener that calls start from onPrepared
            // plays at once instead of marking RESUME_PLAY again.
            mIsPrepared = true;

            if (mPlayerStateListener != null) {
                mPlayerStateListener.onPrepared();
            }
            // RESUME_PLAY is set by start when no player existed or it was still preparing, so
            // playback begins as soon as preparation ends.
            if (mTargetState == State.RESUME_PLAY) {
                // start first seeks to any position saved by release, so a reopened audio resumes
                // where it stopped; a release at 42000 ms resumes at 42000.
                start();
                Log.d(TAG, "*** onPrepared: targetState = " + mTargetState
                        + ", currentPosition = " + mMediaPlayer.getCurrentPosition());
            } else if (mSeekPositionWhenPrepared >= 0) {
                mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
                start();
                pause();
                Log.d(TAG, "*** onPrepared: seekTo = " + mSeekPositionWhenPrepared
                        + ", currentPosition = " + mMediaPlayer.getCurrentPosition());
                mPlayerStateListener.onPrepared();
            }
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "error: " + what + ", " + extra);

            // reset returns the player to idle; returning false marks the error as not handled, so
            // MediaPlayer then calls the completion listener.
            mMediaPlayer.reset();
            return false;
        }
    };

    public void release() {
        if (mMediaPlayer != null) {
            // Saved before stopping so a later start or onPrepared can resume here.
            mSeekPositionWhenPrepared = mMediaPlayer.getCurrentPosition();
            Log.d(TAG, "*** release: position = " + mSeekPositionWhenPrepared);

            mMediaPlayer.stop();
            // Any exception from reset is ignored, so the player is still released and the field
            // cleared.
            try {
                mMediaPlayer.reset();
            } catch (Exception e) {
            }
            mMediaPlayer.release();
            mMediaPlayer = null;

            // mCurrentState is never RESUME_PLAY, so copying it cancels any start that was waiting
            // on the freed player.
            mTargetState = mCurrentState;
        }
    }

    /**
     * True for any existing player, prepared or not; mIsPrepared tells the two apart.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null);
    }

    /**
     * FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent. SINGLE_TOP stops an
     * AudioPlayerActivity that is already on top from being launched again.
     */
    public void showNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.ic_footer)
                .setTicker(mAudioTitle)
                .setOngoing(true) // Do not clear the notification
                .setContentTitle("ScanNews Radio")
                .setContentText(mAudioTitle)
                .build();

        mNM.notify(NOTIFICATION_ID, notification);
    }

    public void cancelNotification() {
        mNM.cancel(NOTIFICATION_ID);
    }

    /**
     * There are three cases. A player still preparing only marks RESUME_PLAY for onPrepared. A
     * prepared player seeks to any saved position, plays and reports onPlay. With no player, the
     * audio at mPath is reopened and plays once prepared.
     */
    public void start() {
        Log.d(TAG, "*** AudioPlayerService.start: isInPlaybackState = " + isInPlaybackState()
                + ", position = " + mSeekPositionWhenPrepared);

        if (isInPlaybackState() && !mIsPrepared) {
            mTargetState = State.RESUME_PLAY;
        } else if (isInPlaybackState()) {
            mCurrentState = State.PLAY;
            if (mSeekPositionWhenPrepared >= 0) {
                mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
                // Reset so the saved position is applied once; later starts continue from wherever
                // the player is.
                mSeekPositionWhenPrepared = -1;
            }
            mMediaPlayer.start();
            mPlayerStateListener.onPlay();
        } else {
            mTargetState = State.RESUME_PLAY;
            openAudio();
        }
    }

    /**
     * mCurrentState becomes PAUSE even when nothing was playing, which makes seekTo store
     * positions. The position is saved and onPause reported only if the player was actually
     * playing.
     */
    public void pause() {
        Log.d(TAG, "*** AudioPlayerService.pause....................");
        if (isInPlaybackState()) {
            mCurrentState = State.PAUSE;
            if (mMediaPlayer.isPlaying()) {
                mSeekPositionWhenPrepared = mMediaPlayer.getCurrentPosition();
                Log.d(TAG, "*** MediaPlayerControl.paused: position = " + mSeekPositionWhenPrepared);
                mMediaPlayer.pause();
                mPlayerStateListener.onPause();
            }
        }
    }

    /**
     * Milliseconds, or -1 when no player exists.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getDuration();
        }

        return -1;
    }

    /**
     * Returns 0 with no player, not the stored mSeekPositionWhenPrepared.
     */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Seeks at once only in PLAY. In PAUSE, UNINITIALIZED or END it stores the target for start or
     * seekToOnPause to apply. Example: while paused, seekTo(15000) stores 15000, and start seeks
     * there before playing. With no player it does nothing.
     */
    public void seekTo(int i) {
        if (isInPlaybackState()) {
            Log.d(TAG, "*** AudioPlayerService.seekTo: currentState = " + mCurrentState + ", position = " + i);
            if ((mCurrentState != State.PAUSE) && (mCurrentState != State.UNINITIALIZED) && (mCurrentState != State.END)) {
                mMediaPlayer.seekTo(i);
                mSeekPositionWhenPrepared = -1;
            } else {
                mSeekPositionWhenPrepared = i;
            }
        }
    }

    /**
     * Applies a stored position while paused or ended, without playing. In UNINITIALIZED the
     * stored value is dropped, and in PLAY it is left for the next start.
     */
    public void seekToOnPause() {
        if (isInPlaybackState() && ((mCurrentState == State.PAUSE) || (mCurrentState == State.END))) {
            Log.d(TAG, "*** AudioPlayerService.seekTo: " + mSeekPositionWhenPrepared);
            mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
            mSeekPositionWhenPrepared = -1;
        } else if (mCurrentState == State.UNINITIALIZED) {
            mSeekPositionWhenPrepared = -1;
        }
    }

    public boolean isPlaying() {
        if (isInPlaybackState()) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * The last reported buffer percent, or 0 when no player exists.
     */
    public int getBufferPercentage() {
        if (mMediaPlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    public void setAudioTitle(String title) {
        mAudioTitle = title;
    }
}
