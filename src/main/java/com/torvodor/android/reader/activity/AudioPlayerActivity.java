/*
 * onCreate picks the audio (the intent extra, else the static sPlayingAudio), builds the view,
 * controller and PlayerTimer, then starts and binds the service. onServiceConnected hands the
 * service a data source only for a new audio; otherwise it brings the controller in step with what
 * is already playing. onResume and onPause run and stop the timer and transcript while the service
 * keeps playing, and onDestroy unbinds without stopping the service. The base class drives
 * playback through playTimer, stopTimer and playRange, and its events reach onPlaying and
 * onStopped, which show and cancel the service's notification.
 */
package com.torvodor.android.reader.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.media.AudioPlayerController;
import com.torvodor.android.lib.media.AudioPlayerService;
import com.torvodor.android.lib.media.AudioPlayerView;
import com.torvodor.android.lib.media.PlaybackEventListener;
import com.torvodor.android.lib.media.PlayerTimer;
import com.torvodor.android.lib.media.RangePlayTimer;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.VideoDataHelper;
import com.torvodor.android.reader.model.Video;

/**
 * Plays an audio (channel type 4) through the started and bound AudioPlayerService, so that it goes
 * on while the screen is in the background or closed, with its transcript as in
 * VideoPlayerActivity. The service's notification reopens this screen without extras: it then
 * shows the audio the service plays.
 */
public class AudioPlayerActivity extends TranscriptPlayerActivity
    implements PlaybackEventListener,
        PlayerTimer.PlayerTimerListener,
        RangePlayTimer.RangePlayTimerListener
{
    private static final String SCREEN_NAME = "AudioPlayer";

    private static final String TAG = AudioPlayerActivity.class.getSimpleName();

    /**
     * The audio last given to the service, for a screen opened from the notification.
     */
    private static Video sPlayingAudio;

    private AudioPlayerView mAudioPlayerView;
    private AudioPlayerController mAudioPlayerController;
    private AudioPlayerService mAudioService;

    /**
     * True when the screen was started with an audio to play, false when it shows the audio the
     * service already plays.
     */
    private boolean mNewAudio;

    private PlayerTimer mTimer;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the service's own binder type, so the service object is reached
            // directly in this process.
            mAudioService = ((AudioPlayerService.AudioServiceBinder)binder).getService();
            mAudioService.setMediaPlayerStateListener(mAudioPlayerController);
            mAudioPlayerView.setAudioPlayerService(mAudioService);

            if (mNewAudio) {
                // Recorded before playback starts, so a screen reopened from the notification, or
                // recreated, finds this audio.
                sPlayingAudio = mVideo;
                mAudioService.setAudioTitle(mVideo.getTitle());
                mAudioService.setDataSource(VideoDataHelper.getContentResourceUrl(mVideo));
            }
            else {
                // Nothing new is loaded: the controller is shown, and if the service is already
                // playing, onPlaying runs as if playback had just begun.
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
        // Opened with an extra on a fresh start gives true. Recreated after a rotation with
        // sPlayingAudio set gives false, so the service is not handed the same source again.
        // Opened from the notification without an extra also gives false.
        mNewAudio = (mVideo != null) && ((savedInstanceState == null) || (sPlayingAudio == null));
        if (mVideo == null) {
            mVideo = sPlayingAudio;
        }
        if (mVideo == null) {
            Log.e(TAG, "*** No audio to play.");
            finish();
            return;
        }

        setContentView(R.layout.activity_audio_player);

        openVocabulary();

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
        // A blank or whitespace-only URL leaves the thumbnail unset.
        if ((thumbUrl != null) && (!thumbUrl.trim().equals(""))) {
            mAudioPlayerView.setThumbnailImage(thumbUrl);
        }

        // The timer is tied to the player view and reports to this screen's PlayerTimerListener
        // methods.
        mTimer = new PlayerTimer(mAudioPlayerView);
        mTimer.setPlayerTimerListener(this);

        setUpTranscript();

        // Started as well as bound, so that the service outlives this screen and the audio goes on.
        startService(new Intent(this, AudioPlayerService.class));
        // The connection callback runs later, so mAudioService stays null until
        // onServiceConnected.
        bindService(new Intent(this, AudioPlayerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        resumeTranscript();
        // The audio may have kept playing while the screen was away, so the timer resumes only in
        // that case.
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
        pauseTranscript();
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
        // This only unbinds; the service was also started, so it stays alive and the audio goes
        // on.
        unbindService(mServiceConnection);
        releaseTranscript();
    }

    @Override
    protected void playTimer()
    {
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
        // Each call makes a new timer that plays the view between the two times and reports to
        // this screen.
        RangePlayTimer timer = new RangePlayTimer(mAudioPlayerView, startMillis, stopMillis);
        timer.setRangePlayTimerListener(this);
        timer.play();
    }

    @Override
    protected String getSourceContentType()
    {
        return "audio";
    }

    @Override
    protected String getScreenName()
    {
        return SCREEN_NAME;
    }

    @Override
    protected void pausePlayer()
    {
        if (mAudioPlayerView.isPlaying()) {
            mAudioPlayerView.pause();
        }
    }

    /* ****************************************************************************************** *
     * PlaybackEventListener interface: the rest is TranscriptPlayerActivity's
     * ****************************************************************************************** */
    @Override
    public void onPlaying()
    {
        // Needs a connected mAudioService; the notification is shown before the base class handles
        // the event.
        mAudioService.showNotification();

        super.onPlaying();
    }

    @Override
    public void onStopped()
    {
        super.onStopped();
        // The notification is removed after the base class has handled the stop.
        mAudioService.cancelNotification();
    }
}
