/*
 * Overlay controls for an AudioPlayerView: a play/pause button, a seek bar on a 0–1000 scale, a
 * loading spinner and current/end time labels, inflated in onFinishInflate. setMediaPlayer must
 * run before show, hide or any player callback, because it sets the player and the handler they
 * use. The handler runs two messages: SHOW_PROGRESS refreshes the bar and labels about once a
 * second and reschedules itself while the overlay shows, the player plays and no drag is under
 * way; FADE_OUT hides the overlay after a timeout if the player is playing. Player state callbacks
 * toggle the loading view, refresh the button and forward events to an optional
 * PlaybackEventListener.
 */
package com.torvodor.android.lib.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

public class AudioPlayerController extends RelativeLayout implements MediaPlayerStateChangeListener {

    public static final String TAG = "AudioPlayerController";
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * Fade delay in milliseconds used by show(), after a button click and after a seek drag ends.
     */
    private static final int DEFAULT_TIMEOUT = 5000;
    private AudioPlayerView mMediaPlayer;
    private ImageButton mButtonPlayControl;
    private ImageButton mButtonPrevious;
    private ImageButton mButtonNext;
    private ProgressBar mProgressBar;
    private TextView mTextViewCurrentTime;
    private TextView mTextViewEndTime;
    private SeekBar mSeekBar;
    /**
     * True from the start to the end of a seek drag; while set, setProgress leaves the bar alone
     * and the progress loop stops rescheduling.
     */
    private boolean mDragging;
    /**
     * Tracks whether show() has made the overlay visible, so a second show skips the first-time
     * setup and hide only acts once.
     */
    private boolean mShowing;
    private ControllerHandler mHandler;
    private PlaybackEventListener mPlaybackEventListener;

    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener =
        new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout (3600000 ms) keeps the overlay up for the whole drag;
            // onStopTrackingTouch replaces it with the default fade.
            show(3600000);

            mDragging = true;

            // By removing these pending progress messages we make sure
            // that we won't update the progress while the user adjusts
            // the seekbar
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser) {
                long duration = mMediaPlayer.getDuration();
                // Maps the 0–1000 bar value back to milliseconds in long arithmetic: duration
                // 200000 and progress 250 give 50000.
                long newposition = (duration * progress) / 1000L;
                mMediaPlayer.seekTo((int) newposition);
                if (mTextViewCurrentTime != null)
                    mTextViewCurrentTime.setText(DateUtil.getTime((int)newposition));
                if ( mPlaybackEventListener != null ) {
                    mPlaybackEventListener.onSeekTo((int) newposition);
                }
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            Log.d(TAG, "*** onStopTrackingTouch");
            mDragging = false;
            mMediaPlayer.seekToOnPause();
            updatePlayControlButton();
            show(DEFAULT_TIMEOUT);

            // Restarts the progress loop that onStartTrackingTouch stopped.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        this.mPlaybackEventListener = listener;
    }


    public AudioPlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Holds the player and controller weakly so queued delayed messages do not keep them
     * reachable; each case checks the player reference before using it.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<AudioPlayerView> mPlayerRef;
        private final WeakReference<AudioPlayerController> mControllerRef;

        public ControllerHandler(AudioPlayerView player, AudioPlayerController controller) {
            this.mPlayerRef = new WeakReference<AudioPlayerView>(player);
            this.mControllerRef = new WeakReference<AudioPlayerController>(controller);

        }

        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    if (this.mPlayerRef.get()!=null) {
                        if ( this.mPlayerRef.get().isPlaying() ) {
                            this.mControllerRef.get().hide();
                        } else {
                            // When paused, pending fades are dropped and none is rescheduled, so
                            // the overlay stays until the next show or hide.
                            msg = obtainMessage(FADE_OUT);
                            removeMessages(FADE_OUT);
                        }
                    }
                    break;
                case SHOW_PROGRESS:
                    // Clearing first keeps at most one progress message queued, however many show
                    // calls sent one.
                    removeMessages(SHOW_PROGRESS);
                    if (this.mControllerRef.get()!=null && this.mPlayerRef.get()!=null) {
                        pos = this.mControllerRef.get().setProgress();
                        if (!this.mControllerRef.get().isDragging() && this.mControllerRef.get().isShowing()
                                 && this.mPlayerRef.get().isPlaying()) {
                            msg = obtainMessage(SHOW_PROGRESS);
                            // Aims the next tick at the next whole second of position: at pos
                            // 12345 the delay is 1000 - 345 = 655 ms.
                            sendMessageDelayed(msg, 1000 - (pos % 1000));
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Pushes the player's position onto the bar and labels and returns that position in
     * milliseconds, or 0 without a player or during a drag.
     */
    public int setProgress() {
        if (mMediaPlayer == null || mDragging) {
            return 0;
        }
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        // An unknown or zero duration leaves the primary progress unchanged rather than dividing
        // by zero.
        if (duration>0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            mSeekBar.setProgress((int) pos);
        }
        int percent = mMediaPlayer.getBufferPercentage();
        // Scales the buffer percentage to the same 0–1000 range, so 45 becomes 450.
        mSeekBar.setSecondaryProgress(percent * 10);

        Log.d(TAG, "*** setProgress: " + position+"/"+duration+" ("+ DateUtil.getTime(position)+"/"+DateUtil.getTime(duration)+")");

        if (duration < 100000000)
            mTextViewEndTime.setText(DateUtil.getTime(duration));
        if (position < 100000000)
            mTextViewCurrentTime.setText(DateUtil.getTime(position));

        return position;
    }

    public AudioPlayerController(Context context) {
        this(context,null);
    }

    public AudioPlayerController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are attached to this view first, so initControllerView can find them by id.
        LayoutInflater.from(getContext()).inflate(R.layout.audio_controller, this);
        initControllerView();
    }

    public void setMediaPlayer(AudioPlayerView mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        mHandler = new ControllerHandler(mediaPlayer, this);
        updatePlayControlButton();
    }

    private void initControllerView() {
        // play control button
        mButtonPlayControl = (ImageButton) findViewById(R.id.buttonPlayControl);
        mButtonPlayControl.requestFocus();
        mButtonPlayControl.setOnClickListener(mPlayControlButtonClickListener);
        mButtonPlayControl.bringToFront();

        // progress bar
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);

        // seek bar
        mSeekBar = (SeekBar)findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // The 0–1000 scale here is the one setProgress and onProgressChanged convert to and from.
        mSeekBar.setMax(1000);
        mSeekBar.bringToFront();

        mTextViewCurrentTime = (TextView) findViewById(R.id.textViewCurrentTime);
        mTextViewEndTime = (TextView) findViewById(R.id.textViewEndTime);

    }

    private void updatePlayControlButton() {
        if (mMediaPlayer.isPlaying()) {
            mButtonPlayControl.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            mButtonPlayControl.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    private void doPauseOrResume() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        } else {
            mMediaPlayer.start();
        }
        // The icon updates at once; onPlay and onPause refresh it again when the player reports
        // the change.
        updatePlayControlButton();
    }

    private final OnClickListener mPlayControlButtonClickListener =
        new OnClickListener() {

        public void onClick(View v) {
            doPauseOrResume();
            show(DEFAULT_TIMEOUT);
        }
    };

    /**
     * Ends the loading state by showing the button, hiding the spinner and enabling the seek bar,
     * the reverse of showLoadingView.
     */
    private void hideLoadingView() {
        mButtonPlayControl.setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
        mSeekBar.setEnabled(true);
    }

    private void showLoadingView() {
        mButtonPlayControl.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        mSeekBar.setEnabled(false);
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 5 seconds of inactivity.
     */
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds of inactivity.
     *
     * @param timeInMilliSeconds
     *            The timeout in milliseconds. Use 0 to show
     *            the controller until hide() is called.
     */
    public void show(int timeInMilliSeconds) {
        if (!mShowing) {
            // Fills the bar and labels before the overlay becomes visible, so it never first
            // appears with stale values.
            setProgress();
            if (mButtonPlayControl != null) {
                mButtonPlayControl.requestFocus();
            }
            mShowing = true;
            setVisibility(View.VISIBLE);
        }
        updatePlayControlButton();
        // cause the progress bar to be updated even if mShowing
        // was already true.  This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        Message msg = mHandler.obtainMessage(FADE_OUT);
        // A nonzero timeout replaces any pending fade with one due after that many milliseconds.
        if (timeInMilliSeconds != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeInMilliSeconds);
        }
        mMediaPlayer.hidePlayingIcon();
    }

    /**
     * Remove the controller from the screen.
     */
    public void hide() {
        // While the spinner shows, hide does nothing at all, so a fade arriving during loading
        // leaves the overlay up.
        if (mProgressBar.getVisibility()==VISIBLE) return;
        if (mShowing) {
            try {
                mHandler.removeMessages(FADE_OUT);
                mHandler.removeMessages(SHOW_PROGRESS);
                setVisibility(View.INVISIBLE);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "*** already handler removed");
            }
            mShowing = false;
        }
        mMediaPlayer.showPlayingIcon();
    }


    public boolean isShowing() {
        return mShowing;
    }

    public boolean isDragging() {
        return mDragging;
    }

    @Override
    public void onPreparing() {
        Log.d(TAG, "*** onPreparing");
        showLoadingView();
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "*** onPrepared: duration = "+mMediaPlayer.getDuration()+" -> "+DateUtil.getTime(mMediaPlayer.getDuration()));
        // show runs while the spinner is still visible; hideLoadingView afterwards re-enables the
        // button and the seek bar.
        show();
        if (mMediaPlayer.getDuration() < 1000000000)
            mTextViewEndTime.setText(DateUtil.getTime(mMediaPlayer.getDuration()));
        hideLoadingView();
    }

    @Override
    public void onEnded() {
        Log.d(TAG, "*** onEnded");
        show();
        // show just queued a progress refresh; removing it stops the loop at the end, and the fade
        // it scheduled hides the overlay only if the player reports playing by then.
        mHandler.removeMessages(SHOW_PROGRESS);
        if (mPlaybackEventListener!=null)
            mPlaybackEventListener.onStopped();
    }

    @Override
    public void onPlay() {
        Log.d(TAG, "*** onPlay");
        // Only the icon and listener are updated here; the progress loop restarts through show,
        // which the button click calls.
        updatePlayControlButton();
        if (mPlaybackEventListener!=null)
            mPlaybackEventListener.onPlaying();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "*** onPause");
        updatePlayControlButton();
        // Stops the progress loop at once instead of waiting for its next tick to find the player
        // not playing.
        mHandler.removeMessages(SHOW_PROGRESS);
        if (mPlaybackEventListener != null)
            mPlaybackEventListener.onPaused();
    }
}
