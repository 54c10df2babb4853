/*
 * Drives a playback overlay for a VideoTextureView, made of a play/pause button, a seek bar scaled
 * 0–1000, current and end time labels, and a loading spinner. It receives player state callbacks
 * (preparing, prepared, play, pause, ended), updates its views from them, and passes play, pause,
 * seek and stop events on to an optional PlaybackEventListener. A nested Handler runs two
 * messages: SHOW_PROGRESS refreshes the bar about once a second while the overlay is shown and the
 * video plays, and FADE_OUT hides the overlay after a timeout. Views are bound in onFinishInflate,
 * and setMediaPlayer must run before show, hide or any callback that uses the handler, because the
 * handler is created there.
 */
package com.torvodor.android.lib.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

public class VideoPlayerController extends RelativeLayout 
							implements MediaPlayerStateChangeListener, TouchableLayout.OnTouchListener {
	
	public static final String TAG = "VideoPlayerController";
	
	private TouchableLayout mLayoutControllerRoot;
	private RelativeLayout mLayoutSeekBar;
	private ImageButton mButtonPlayControl;
	private SeekBar mSeekBar;
	private VideoTextureView mMediaPlayer;
	private ProgressBar mProgressBar;

	private boolean mDragging;
	private boolean mShowing;
	private ControllerHandler mHandler;
	private TextView mTextViewCurrentTime;
	private TextView mTextViewEndTime;
	private PlaybackEventListener mPlaybackEventListener;
	
	/**
	 * Message codes for ControllerHandler; DEFAULT_TIMEOUT is the fade-out delay in milliseconds.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int DEFAULT_TIMEOUT = 5000;
	
	public void setPlaybackEventListener(final PlaybackEventListener playbackEventListener) {
		this.mPlaybackEventListener = playbackEventListener;
	}
	
	private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Queues the fade-out an hour ahead so the overlay stays up during the drag;
			// onStopTrackingTouch puts back the normal timeout.
			show(3600000);
			
			mDragging = true;
			
			// Stops the periodic refresh so it does not move the thumb under the finger;
			// setProgress also returns early while mDragging is set.
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			if (fromUser) {
                long duration = mMediaPlayer.getDuration();
                // Progress is on the 0–1000 scale set in initControllerView, e.g. duration 120000
                // ms at progress 250 gives 30000 ms; the long multiply avoids int overflow on long
                // videos.
                long newposition = (duration * progress) / 1000L;
                // While the player is paused, ended or uninitialized, VideoTextureView.seekTo only
                // stores this position instead of seeking.
                mMediaPlayer.seekTo((int) newposition);
                if (mTextViewCurrentTime != null) 
                	mTextViewCurrentTime.setText(DateUtil.getTime((int) newposition));
                if (mPlaybackEventListener != null)
                	mPlaybackEventListener.onSeekTo((int) newposition);
            }
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "*** onStopTrackingTouch");
			
			mDragging = false;
			// Applies the position stored during the drag if the player is paused or ended.
			mMediaPlayer.seekToOnPause();
			
			updatePlayControlButton();
			
			show(DEFAULT_TIMEOUT);

			// Restarts the refresh loop that was stopped in onStartTrackingTouch.
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
			
		}
		
	};
	
	/**
	 * Maps the player position onto the 0–1000 bar and returns it in milliseconds, so the handler
	 * can time its next tick; e.g. 45000 of 180000 ms gives 250. Returns 0 and changes nothing
	 * while dragging or before a player is set.
	 */
	public int setProgress() {
		
        if (mMediaPlayer == null || mDragging) {
            return 0;
        }
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            mSeekBar.setProgress((int) pos);
        }
        int percent = mMediaPlayer.getBufferPercentage();
        // The player reports buffering as 0–100, so it is multiplied by 10 to fit the bar's
        // maximum of 1000.
        mSeekBar.setSecondaryProgress(percent * 10);

        Log.d(TAG, "*** setProgress: " + position + "/" + duration 
        		+ " (" + DateUtil.getTime(position) + "/" + DateUtil.getTime(duration) + ")");
        
        // Values of 100000000 ms or more leave the labels unchanged.
        if (duration < 100000000) 
        	mTextViewEndTime.setText(DateUtil.getTime(duration));
        if (position < 100000000) 
        	mTextViewCurrentTime.setText(DateUtil.getTime(position));
        
        return position;
    }
	
	public VideoPlayerController(Context context) {
		this(context, null);
	}

	public VideoPlayerController(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoPlayerController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
                
        // Inflates the controller layout into this view, so the ids below resolve as children of
        // it.
        LayoutInflater.from(getContext()).inflate(R.layout.video_controller, this);

        initControllerView();

    }

	public void setMediaPlayer(VideoTextureView mediaPlayer) {
		this.mMediaPlayer = mediaPlayer;
		
		// The handler keeps only weak references to the player and this controller.
		mHandler = new ControllerHandler(mMediaPlayer, this);
		
		updatePlayControlButton();
	}
	
	private void initControllerView() {
		
		mLayoutControllerRoot = (TouchableLayout) findViewById(R.id.layoutControllerRoot);
		mLayoutControllerRoot.setOnTouchListener(this);
		
		mLayoutSeekBar = (RelativeLayout) findViewById(R.id.layoutSeekBar);
		mLayoutSeekBar.bringToFront();
		
		mButtonPlayControl = (ImageButton) findViewById(R.id.buttonPlayControl);
		mButtonPlayControl.requestFocus();
		mButtonPlayControl.setOnClickListener(mPlayControlButtonClickListener);
		mButtonPlayControl.bringToFront();
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mSeekBar.setMax(1000);
		mSeekBar.bringToFront();
		
		mTextViewCurrentTime = (TextView) findViewById(R.id.textViewCurrentTime);
		mTextViewEndTime = (TextView) findViewById(R.id.textViewEndTime);
		
	}

	/**
	 * Needs mMediaPlayer set, since it asks the player whether it is playing.
	 */
	private void updatePlayControlButton() {
		if (mMediaPlayer.isPlaying()) 
			mButtonPlayControl.setImageResource(android.R.drawable.ic_media_pause);
		else 
			mButtonPlayControl.setImageResource(android.R.drawable.ic_media_play);
	}
	
	private void doPauseOrResume() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		} else {
			mMediaPlayer.start();
		}
		updatePlayControlButton();
	}
	
	private final OnClickListener mPlayControlButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			doPauseOrResume();
			show(DEFAULT_TIMEOUT);
		}
		
	};
	
	private void hideLoadingView() {
		mButtonPlayControl.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mSeekBar.setEnabled(true);
	}
	
	private void showLoadingView() {
		mButtonPlayControl.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mSeekBar.setEnabled(false);
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}
	
	/**
	 * A timeout of 0 shows the overlay with no fade-out scheduled; any other value replaces the
	 * pending fade-out with one at the new delay.
	 */
	public void show(int timeInMilliSeconds) {
		if (!mShowing) {
			mLayoutSeekBar.setVisibility(View.VISIBLE);
			setProgress();
			if (mButtonPlayControl != null) {
				mButtonPlayControl.requestFocus();
			}
			mShowing = true;
			this.setVisibility(View.VISIBLE);
		}
		updatePlayControlButton();

		// cause the progress bar to be updated even if mShowing
        // was already true.  This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		Message msg = mHandler.obtainMessage(FADE_OUT);
		if (timeInMilliSeconds != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeInMilliSeconds);
		}

	}
	
	public void hide() {
		// Does nothing while the loading spinner is visible, so the overlay stays up during
		// preparation.
		if (mProgressBar.getVisibility() == View.VISIBLE)
			return ;
		if (mShowing) {
			try {
				mHandler.removeMessages(FADE_OUT);
				mHandler.removeMessages(SHOW_PROGRESS);
				this.setVisibility(View.INVISIBLE);
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "*** already handler removed");
			}
			mShowing = false;
		}
	}
	
	public boolean isShowing() {
		return mShowing;
	}
	
	public boolean isDragging() {
		return mDragging;
	}

	@Override
	public void onRootViewTouched(MotionEvent event) {
	}
		
	@Override
	public void onPreparing() {
		Log.d(TAG, "*** onPreparing");
		showLoadingView();
	}

	@Override
	public void onPrepared() {
		Log.d(TAG, "*** onPrepared: duration = " + mMediaPlayer.getDuration() 
				+ " -> " + DateUtil.getTime(mMediaPlayer.getDuration()));
		show();
		// The end time is only written here when the duration is below 1000000000 ms.
		if (mMediaPlayer.getDuration() < 1000000000)
			mTextViewEndTime.setText(DateUtil.getTime(mMediaPlayer.getDuration()));
		hideLoadingView();
	}

	@Override
	public void onEnded() {
		Log.d(TAG, "*** onEnded");
		show();
		// Show has queued a refresh; removing it keeps the bar where playback ended.
		mHandler.removeMessages(SHOW_PROGRESS);
		if (mPlaybackEventListener != null)
			mPlaybackEventListener.onStopped();
	}

	@Override
	public void onPlay() {
		Log.d(TAG, "*** onPlay");
		updatePlayControlButton();
		if (mPlaybackEventListener != null)
			mPlaybackEventListener.onPlaying();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "*** onPause");
		updatePlayControlButton();
		mHandler.removeMessages(SHOW_PROGRESS);
		if (mPlaybackEventListener != null)
			mPlaybackEventListener.onPaused();
	}

	/**
	 * Holds weak references so queued messages do not keep the player or the controller alive.
	 */
	private static class ControllerHandler extends Handler {
		
		private final WeakReference<VideoTextureView> mPlayerRef;
		
		private final WeakReference<VideoPlayerController> mControllerRef;
		
		public ControllerHandler(VideoTextureView player, VideoPlayerController controller) {
			mPlayerRef = new WeakReference<VideoTextureView>(player);
			mControllerRef = new WeakReference<VideoPlayerController>(controller);
		}
		
		@Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                	if (mPlayerRef.get() != null) {
                		// The overlay fades only while the video plays; when paused the fade-out
                		// is dropped and the overlay stays visible.
                		if (mPlayerRef.get().isPlaying()) {
                    		mControllerRef.get().hide();
                    	} else {
                    		obtainMessage(FADE_OUT);
                    		removeMessages(FADE_OUT);
                    	}
                	}
                    break;
                case SHOW_PROGRESS:
                	// Clears any queued refresh so only one refresh chain runs at a time.
                	removeMessages(SHOW_PROGRESS);
                	if (mControllerRef.get() != null && mPlayerRef.get() != null) {
	                    pos = mControllerRef.get().setProgress();
	                    
	                    if (!mControllerRef.get().isDragging() 
	                    		&& mControllerRef.get().isShowing()
	                    		&& mPlayerRef.get().isPlaying()) {
	                    	final Message message = obtainMessage(SHOW_PROGRESS);
		                    // Waits until the next whole second of playback, e.g. pos 12340 ms
		                    // gives a delay of 660 ms.
		                    sendMessageDelayed(message, 1000 - (pos % 1000));
	                    }
                	}
                    break;
            }
        }
		
	}
	
}
