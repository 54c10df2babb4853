/*
 * Plays the range from startPosition to endPosition of a MediaPlayerControl. play seeks to the
 * start, starts the player and begins polling; a poll that finds the position at or past
 * endPosition pauses the player. The listener hears onRangePlayStart before playback and
 * onRangePlayStop after the pause, and setRangePlayTimerListener must come before play. Player and
 * listener are held weakly.
 */
package com.torvodor.android.lib.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.MediaController;

import java.lang.ref.WeakReference;

public class RangePlayTimer extends Handler {

    public interface RangePlayTimerListener {
        public void onRangePlayStart(int startTimeMillis);
        public void onRangePlayStop(int endTimeMillis);
    }

    private static final int TIMER = 1;
    private WeakReference<MediaController.MediaPlayerControl> mPlayerRef;
    private WeakReference<RangePlayTimerListener> mListenerRef;
    private int startPosition;
    private int endPosition;

    public RangePlayTimer(MediaController.MediaPlayerControl player, int startPosition, int endPosition) {
        this.mPlayerRef = new WeakReference<>(player);
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case TIMER:
                try {
                    int currentTimeMillis = mPlayerRef.get().getCurrentPosition();
                    // Example: for a range of 5000 to 8000, a poll at 8003 stops and reports 8000,
                    // not the real position.
                    if (currentTimeMillis >= endPosition) {
                        stop();
                    } else {
                        Message message = obtainMessage(RangePlayTimer.TIMER);
                        // Polls again after 1 ms, so the pause lands close to endPosition at the
                        // cost of near-continuous polling on this Handler's thread.
                        RangePlayTimer.this.sendMessageDelayed(message, 1);
                    }
                } catch (Exception err) {
                    // A failing poll is logged and ends polling without pausing or telling the
                    // listener.
                    Log.e(RangePlayTimer.class.getSimpleName(), "*** " + err.getMessage(), err);
                }
                break;
        }
    }

    public void play() {
        mListenerRef.get().onRangePlayStart(startPosition);

        mPlayerRef.get().seekTo(startPosition);
        mPlayerRef.get().start();
        startSchedule();
    }

    /**
     * Can also be called directly to end the range early; the listener still hears endPosition.
     */
    public void stop() {
        stopSchedule();
        mPlayerRef.get().pause();

        mListenerRef.get().onRangePlayStop(endPosition);
    }

    private void startSchedule() {
        sendEmptyMessage(TIMER);
    }

    private void stopSchedule() {
        removeMessages(TIMER);
    }

    /**
     * Accepts any object and casts it; one that does not implement RangePlayTimerListener gets a
     * ClassCastException naming it.
     */
    public void setRangePlayTimerListener(Object container) {
        try {
            mListenerRef = new WeakReference<>((RangePlayTimerListener) container);
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString() + " must implement RangePlayTimerListener");
        }
    }
}
