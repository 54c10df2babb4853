/*
 * Shows an audio item's thumbnail, title and a headset icon, and serves as the
 * MediaController.MediaPlayerControl for an AudioPlayerController by forwarding playback calls to
 * an AudioPlayerService. The service comes from setAudioPlayerService. Until it is set, the query
 * methods return defaults (duration -1, position 0, buffer 0, not playing) and seekTo and release
 * do nothing, but start and pause need it. Each touch reaches an optional OnTouchListener before
 * normal dispatch.
 */
package com.torvodor.android.lib.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.torvodor.android.reader.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class AudioPlayerView extends FrameLayout implements MediaController.MediaPlayerControl {
    private static final String TAG = AudioPlayerView.class.getSimpleName();

    // Interface definition for a callback to be invoked when touch occurred of AudioPlayerView.
    public interface OnTouchListener {
        void onAudioPlayerViewTouched(MotionEvent mv);
    }

    private String mPath;

    private AudioPlayerService mAudioService;
    private OnTouchListener mTouchListener;
    private AudioPlayerController mPlayerController;
    private ImageView mImageViewThumbnail;
    private ImageView mImageViewPlaying;
    private TextView mTextViewTitle;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAudioView();
    }

    private void initAudioView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // returned view is this layout itself.
        View view = inflater.inflate(R.layout.view_audio_player, this, true);

        mImageViewThumbnail = (ImageView) view.findViewById(R.id.imageView);
        mImageViewPlaying = (ImageView) view.findViewById(R.id.imageViewPlaying);
        mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        // Selection is what lets a TextView set to ellipsize as marquee scroll its text.
        mTextViewTitle.setSelected(true);
    }

    public void setMediaController(AudioPlayerController controller) {
        mPlayerController = controller;
        // Passes this view to the controller as the player it controls.
        mPlayerController.setMediaPlayer(this);
    }

    public void setAudioPlayerService(AudioPlayerService service) {
        mAudioService = service;
    }

    /**
     * Frees the service's player only when it is not playing, so audio that is playing keeps going
     * after the view is done.
     */
    public void release() {
        if (isInPlaybackState()) {
            if (!mAudioService.isPlaying()) {
                mAudioService.release();
            }
        }
    }

    /**
     * Needs setMediaController first; unlike hide and show, it has no null check.
     */
    public boolean isMediaControllerShowing() {
        return mPlayerController.isShowing();
    }

    public void hideMediaController() {
        if (mPlayerController != null) {
            mPlayerController.hide();
        }
    }

    public void showMediaController() {
        if (mPlayerController != null) {
            mPlayerController.show();
        }
    }

    private void showStickyMediaController() {
        if (mPlayerController != null) {
            mPlayerController.show(0); // Sticky mode
        }
    }

    public void hidePlayingIcon() {
        mImageViewPlaying.setVisibility(View.INVISIBLE);
    }

    /**
     * Red headset while the service plays, black otherwise; call again after a state change to
     * refresh it.
     */
    public void showPlayingIcon() {
        if (isPlaying()) {
            mImageViewPlaying.setImageResource(R.drawable.ic_headset_red);
        } else {
            mImageViewPlaying.setImageResource(R.drawable.ic_headset_black);
        }
        mImageViewPlaying.setVisibility(View.VISIBLE);
    }

    /**
     * Checks only that a service is set, not whether its player is prepared.
     */
    private boolean isInPlaybackState() {
        return (mAudioService != null);
    }

    public void setThumbnailImage(String url) {
        // Both caches are skipped, so each call loads the image from its source again and stores
        // it nowhere.
        Picasso.with(getContext()).load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(mImageViewThumbnail);
    }

    public void setTitle(String title) {
        // A null title leaves the current text in place.
        if (title != null) {
            mTextViewTitle.setText(title);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event, including those child views later consume, and cannot
        // stop normal dispatch.
        if (mTouchListener != null) {
            mTouchListener.onAudioPlayerViewTouched(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnTouchListener(AudioPlayerView.OnTouchListener listener) {
        mTouchListener = listener;
    }


    @Override
    public void start() {
        Log.d(TAG, "*** MediaPlayerControl.start");
        // Needs setAudioPlayerService first; if no player exists, the service reopens its last
        // path.
        mAudioService.start();
    }

    @Override
    public void pause() {
        Log.d(TAG, "*** MediaPlayerControl.pause....................");
        mAudioService.pause();
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return mAudioService.getDuration();
        }

        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mAudioService.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int i) {
        if (isInPlaybackState()) {
            // The service may only store this position while paused or ended, for seekToOnPause or
            // the next start.
            mAudioService.seekTo(i);
        }
    }

    /**
     * Not part of MediaPlayerControl; applies a position that seekTo stored while paused or ended.
     */
    public void seekToOnPause() {
        if (isInPlaybackState()) {
            mAudioService.seekToOnPause();
        }
    }

    @Override
    public boolean isPlaying() {
        if (isInPlaybackState()) {
            return mAudioService.isPlaying();
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        if (mAudioService == null) {
            return 0;
        }
        return mAudioService.getBufferPercentage();
    }

    /**
     * Pause and both seek directions are reported as available whatever the service's state.
     */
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
        // Returns 0 rather than the session id of the service's player.
        return 0;
    }
}
