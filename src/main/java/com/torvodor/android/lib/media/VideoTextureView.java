/*
 * Plays one video path on a TextureView through an Android MediaPlayer that is created when the
 * surface texture becomes available, and exposes MediaPlayerControl to a VideoPlayerController.
 * Playback state is held in mCurrentState, mTargetState, mIsPrepared and
 * mSeekPositionWhenPrepared; the last one stores where to resume after a pause, a release or a
 * seek while paused, and -1 means none. When the surface is destroyed the player is released with
 * its position kept, and a later start() reopens it on the current texture and plays once it is
 * prepared. setDataSource, setMediaPlayerStateListener and setMediaController must be called
 * before the surface is available, since openVideo uses both without null checks. Size changes
 * rescale the texture with a matrix so the frame keeps its aspect ratio.
 */
package com.torvodor.android.lib.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.IOException;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
	
	private static final String TAG = "VideoTextureView";
	
	/**
	 * mCurrentState records the last playback action; mTargetState is RESUME_PLAY when a start
	 * must wait for preparation, and release copies the current state into it.
	 */
	private State mCurrentState;
	private State mTargetState;
	private VideoPlayerController mPlayerController;
	private MediaPlayer mMediaPlayer;
	private String mPath;
	private int mVideoWidth;
	private int mVideoHeight;
	
	private MediaPlayerStateChangeListener mPlayerStateListener;
	private OnTouchListener mTouchListener;
	
	public static enum State {
		UNINITIALIZED, PLAY, STOP, PAUSE, END, RESUME_PLAY, ERROR
	}
	
	public static interface OnTouchListener{
		public void onVideoPlayerViewTouched(MotionEvent event);
	}
	
	/**
	 * Position in milliseconds to apply on the next start or seekToOnPause; -1 means none is
	 * pending.
	 */
	private int mSeekPositionWhenPrepared = -1;
	private boolean mIsPrepared;
	private int mCurrentBufferPercentage;
	
	public VideoTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// The listener sees every event first, and normal dispatch still runs afterwards.
		if (mTouchListener != null)
			mTouchListener.onVideoPlayerViewTouched(ev);
		return super.dispatchTouchEvent(ev);
    }
	
	public void setOnTouchListener(OnTouchListener listener) {
		mTouchListener = listener;
	}
	
	private void initVideoView() {
		setSurfaceTextureListener(this);
		mCurrentState = State.UNINITIALIZED;
		// The screen is kept on only while playing: start turns it on, and pause and completion
		// turn it off.
		setKeepScreenOn(false);
	}
	
	public void setDataSource(String path) {
		mPath = path;
	}
	
	private void openVideo(SurfaceTexture surfaceTexture) {
		Log.d(TAG, "*** openVideo: " + mCurrentState.name() + ", " + mPath);
		
		// Lets the listener show its loading view before preparation begins.
		mPlayerStateListener.onPreparing();
		
		try {
			mMediaPlayer = new MediaPlayer();
			mIsPrepared = false;
			
			// Rebinding makes the controller build a new handler for this player instance.
			mPlayerController.setMediaPlayer(this);
			
			mMediaPlayer.setDataSource(mPath);
			mMediaPlayer.setSurface(new Surface(surfaceTexture));
			mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizedChangedListener);
			
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "error: " + e.getMessage(), e);
			// All setup failures go through the error listener, which releases the player and
			// reports playback as ended.
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (SecurityException e) {
			Log.d(TAG, "error: " + e.getMessage(), e);
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			Log.d(TAG, "error: " + e.toString(), e);
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		
	}
	
	private MediaPlayer.OnVideoSizeChangedListener mVideoSizedChangedListener 
		= new MediaPlayer.OnVideoSizeChangedListener() {
		
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			
			Log.d(TAG, "*** onVideoSizeChanged");
			
			mVideoWidth = width;
            mVideoHeight = height;
            
            adjustAspectRatio(width, height);
		}
	};
	
	private MediaPlayer.OnCompletionListener mCompletionListener 
		= new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "*** onCompletion");
			
			setKeepScreenOn(false);
			
			// The END state makes seekTo store positions instead of seeking directly.
			mCurrentState = State.END;
			
			if (mPlayerStateListener != null)
				mPlayerStateListener.onEnded();

		}
	};
	
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener
		= new MediaPlayer.OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
			// Percent is 0–100; getBufferPercentage returns it to the controller.
			mCurrentBufferPercentage = percent;
		}
	};

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			
			Log.d(TAG, "*** onPrepared: currentState = " + mCurrentState + ", targetState = "
					+ mTargetState + ", position = " + mSeekPositionWhenPrepared);
			mIsPrepared = true;
			
			if (mPlayerStateListener != null)
				mPlayerStateListener.onPrepared();
			
			// RESUME_PLAY is set by start() when it had to reopen the player or it was still
			// preparing, so playback continues at the stored position.
			if (mTargetState == State.RESUME_PLAY) {
				start();
				Log.d(TAG, "*** onPrepared: targetState = " + mTargetState + ", currentPosition = " + mMediaPlayer.getCurrentPosition());
			} else if (mSeekPositionWhenPrepared >= 0) {
				// Seeking, starting, then pausing shows the frame at the stored position and
				// leaves the video paused; pause records the position again as the resume point.
				mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
				start();
				pause();
				Log.d(TAG, "*** onPrepared: seekTo = " + mSeekPositionWhenPrepared + ", currentPosition = " + mMediaPlayer.getCurrentPosition());
				// Refreshes the bar, since no refresh loop is running while paused.
				mPlayerController.setProgress();
			}
		}
	};
	
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "error: " + what + ", " + extra);
			// The failed player is released, so the next start opens a new one, and the listener
			// hears that playback has ended. Returning true marks the error as handled, so
			// MediaPlayer does not also call the completion listener.
			mCurrentState = State.ERROR;
			mp.release();
			mMediaPlayer = null;
			if (mPlayerStateListener != null)
				mPlayerStateListener.onEnded();
			return true;
		}
	};
	
	public void setMediaPlayerStateListener(MediaPlayerStateChangeListener playerStateListener) {
		mPlayerStateListener = playerStateListener;
	}
	
	public void setMediaController(VideoPlayerController controller) {
		mPlayerController = controller;
		mPlayerController.setMediaPlayer(this);
	}
	
	public void release() {
		if (mMediaPlayer != null) {
			// The position is saved before the player is torn down, so the next start reopens and
			// resumes there.
			mSeekPositionWhenPrepared = mMediaPlayer.getCurrentPosition();
			Log.d(TAG, "*** release: position = " + mSeekPositionWhenPrepared);
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mTargetState = mCurrentState;
		}
	}
	
	private void hideMediaController() {
		if (mPlayerController != null)
			mPlayerController.hide();
	}
	
	private void showMediaController() {
		if (mPlayerController != null)
			mPlayerController.show();
	}
	
	private void showStickyMediaController() {
		if (mPlayerController != null)
			mPlayerController.show(0);
	}

	/**
	 * True as soon as a player object exists, whether or not it is prepared.
	 */
	private boolean isInPlaybackState() {
        return (mMediaPlayer != null);
    }
	
	private void adjustAspectRatio(int videoWidth, int videoHeight) {
	    int viewWidth = getWidth();
	    int viewHeight = getHeight();
	    // Ratio is height over width, e.g. a 1920x1080 video in a 1080x1920 view gives 0.5625, so
	    // 607 < 1920 selects the first branch: 1080x607 with yoff (1920-607)/2 = 656.
	    double aspectRatio = (double) videoHeight / videoWidth;

	    int newWidth, newHeight;
	    if (viewHeight > (int) (viewWidth * aspectRatio)) {
	        // limited by narrow width; restrict height
	        newWidth = viewWidth;
	        newHeight = (int) (viewWidth * aspectRatio);
	    } else {
	        // limited by short height; restrict width
	        newHeight = viewHeight;
	        newWidth = (int) (viewHeight / aspectRatio);
	    }
	    int xoff = (viewWidth - newWidth) / 2;
	    int yoff = (viewHeight - newHeight) / 2;
	    Log.d(TAG, "*** video=" + videoWidth + "x" + videoHeight +
	        " view=" + viewWidth + "x" + viewHeight +
	        " newView=" + newWidth + "x" + newHeight +
	        " off=" + xoff + "," + yoff);

	    Matrix txform = new Matrix();
	    getTransform(txform);
	    // setScale replaces whatever getTransform loaded, so the scale is computed fresh each time
	    // rather than stacked.
	    txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
	    txform.postTranslate(xoff, yoff);
	    setTransform(txform);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		Log.d(TAG, "*** onSurfaceTextureAvailable called");
		openVideo(surfaceTexture);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		Log.d(TAG, "*** onSurfaceTextureSizeChanged called");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		Log.d(TAG, "*** onSurfaceTextureDestroyed called");
		// The player goes with its surface; returning true lets the view release the
		// SurfaceTexture.
		release();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~ MediaController.MediaPlayerControl ~~~~~~~~~~~~~~~~~~~~~
	
	@Override
	public void start() {
		Log.d(TAG, "*** MediaPlayerControl.start: isInPlaybackState = " + isInPlaybackState() + ", position = " + mSeekPositionWhenPrepared);

		// Three cases: still preparing means defer the start; prepared means play now; no player
		// means reopen on the current texture and play once prepared.
		if (isInPlaybackState() && !mIsPrepared) {
			mTargetState = State.RESUME_PLAY;
		} else if (isInPlaybackState()) {
			mCurrentState = State.PLAY;
			
			// A stored resume position is applied just before playback starts and then cleared.
			if (mSeekPositionWhenPrepared >= 0) {
				mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
				mSeekPositionWhenPrepared = -1;
			}
			
			adjustAspectRatio(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
			
			mMediaPlayer.start();
			
			setKeepScreenOn(true);
			
			// Needs a state listener, which the controller uses to switch the button to pause.
			mPlayerStateListener.onPlay();
			
		} else {
			mTargetState = State.RESUME_PLAY;
			Log.d(TAG, "*** SurfaceTexture = " + getSurfaceTexture());
			openVideo(getSurfaceTexture());
		}
	}

	@Override
	public void pause() {
		Log.d(TAG, "*** MediaPlayerControl.pause....................");
		
		if (isInPlaybackState()) {
			mCurrentState = State.PAUSE;
			
			if (mMediaPlayer.isPlaying()) {
				
				// Saved so the next start resumes at this position.
				mSeekPositionWhenPrepared = mMediaPlayer.getCurrentPosition();
				Log.d(TAG, "*** MediaPlayerControl.paused: position = " + mSeekPositionWhenPrepared);
				
				mMediaPlayer.pause();
				
				setKeepScreenOn(false);
				
				mPlayerStateListener.onPause();
			}
		}
	}

	@Override
	public int getDuration() {
		// Returns -1 without a player, which the controller's duration > 0 check treats as no
		// progress.
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int position) {
		if (isInPlaybackState()) {
			Log.d(TAG, "*** seekTo: currentState = " + mCurrentState + ", position = " + position);
			// While paused, uninitialized or ended the seek is only stored; seekToOnPause or the
			// next start applies it.
			if (mCurrentState == State.PAUSE || mCurrentState == State.UNINITIALIZED || mCurrentState == State.END) {
				mSeekPositionWhenPrepared = position;
			} else {
				mMediaPlayer.seekTo(position);
				mSeekPositionWhenPrepared = -1;
			}
		}
	}
	
	/**
	 * Called when a seek-bar drag ends, to apply the stored position while paused or ended; in the
	 * uninitialized state the stored position is discarded.
	 */
	public void seekToOnPause() {
		if (isInPlaybackState() && (mCurrentState == State.PAUSE || mCurrentState == State.END)) {
			Log.d(TAG, "*** seekTo: " + mSeekPositionWhenPrepared);
        	mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
        	mSeekPositionWhenPrepared = -1;
		} else if (mCurrentState == State.UNINITIALIZED) {
			mSeekPositionWhenPrepared = -1;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		// Reports no audio session.
		return 0;
	}
	
}
