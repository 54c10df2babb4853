/*
 * Polls a MediaPlayerControl's position every 100 ms on this Handler's thread and passes each
 * position to a PlayerTimerListener, filling in skipped 100 ms steps. play posts the first
 * message, each handled message posts the next, and stop removes the pending one. Player and
 * listener are held weakly, and setPlayerTimerListener must be called before play. Any exception
 * in a tick, including a missing or collected player or listener, ends polling silently.
 */
package com.torvodor.android.lib.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.MediaController;

import java.lang.ref.WeakReference;

public class PlayerTimer extends Handler {

    public interface PlayerTimerListener {
        public void onTimeElapsed(int playbackPositionMillis);
    }

    private static final int TIMER = 1;
    private static final int DELAY_TIME = 100; // 0.1 seconds
    private WeakReference<MediaController.MediaPlayerControl> mPlayerRef;
    private WeakReference<PlayerTimerListener> mListenerRef;
    /**
     * Position sent in the last tick; it starts at 0, so a first tick at 500 first sends 100, 200,
     * 300 and 400.
     */
    private int prevTimeMillis;

    public PlayerTimer(MediaController.MediaPlayerControl player) {
        this.mPlayerRef = new WeakReference<MediaController.MediaPlayerControl>(player);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case TIMER:
                try {
                    int currentTimeMillis = mPlayerRef.get().getCurrentPosition();
                    // A position of 0 skips the fill-in.
                    if (currentTimeMillis != 0) {
                        // Counts whole 100 ms steps between ticks: prev 1230 and current 1570 give
                        // 15 - 12 = 3, so 1330 and 1430 are sent before 1570. After a backward
                        // seek the difference is negative and nothing is filled in.
                        int diff = ((currentTimeMillis / DELAY_TIME) - (prevTimeMillis / DELAY_TIME));
                        if (diff > 1) {
                            for (int i = 1; i < diff; i++) {
                                int pastMakeUpTimeMillis = prevTimeMillis + (i * DELAY_TIME);
                                mListenerRef.get().onTimeElapsed(pastMakeUpTimeMillis);
                                try {
                                    Log.d(PlayerTimer.class.getSimpleName(), "*** onTimeElapsed(MakeUp): millis = "
                                            + pastMakeUpTimeMillis);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    try {
                        Log.d(PlayerTimer.class.getSimpleName(), "*** onTimeElapsed: millis = " + currentTimeMillis);
                    } catch (Exception e) {
                    }
                    mListenerRef.get().onTimeElapsed(currentTimeMillis);
                    prevTimeMillis = currentTimeMillis;
                    Message message = obtainMessage(PlayerTimer.TIMER);
                    PlayerTimer.this.sendMessageDelayed(message, DELAY_TIME);
                } catch (Exception err) {
                }
                break;
        }
    }

    /**
     * Calling play while polling already runs starts a second chain; stop removes all pending
     * TIMER messages and ends both.
     */
    public void play() {
        startSchedule();
    }

    public void stop() {
        stopSchedule();
    }

    private void startSchedule() {
        sendEmptyMessage(TIMER);
    }

    private void stopSchedule() {
        removeMessages(TIMER);
    }

    /**
     * Accepts any object and casts it; an object that does not implement PlayerTimerListener gets
     * a ClassCastException naming it.
     */
    public void setPlayerTimerListener(Object container) {
        try {
            mListenerRef = new WeakReference<PlayerTimerListener>((PlayerTimerListener) container);
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString() + " must implement PlayerTimerListener");
        }
    }
}
