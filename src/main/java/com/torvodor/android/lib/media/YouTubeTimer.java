/*
 * Polls a YouTube player every 100 ms on this Handler and reports an elapsed time to a listener on
 * each poll. When the player's raw time changes, that value is reported, preceded by one report
 * for each whole 100 ms step skipped since the last reported time. When the raw time repeats, the
 * timer adds loopCount * 100 ms to estimate progress between player updates. play() posts the
 * first poll and stop() removes pending ones; setYouTubeTimerListener must be called before
 * polling starts.
 */
package com.torvodor.android.lib.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

public class YouTubeTimer extends Handler {

	private WeakReference<YouTubePlayer> mPlayerRef;
	private WeakReference<YouTubeTimerListener> mListenerRef;

	private static final int TIMER = 1;
    /**
     * prevTimeMillis is the last raw player time; prevAdjustedTimeMillis is the last time sent to
     * the listener, raw or estimated.
     */
    private int prevTimeMillis;
    private int prevAdjustedTimeMillis;
    private static final int DELAY_TIME = 100;
    private int loopCount;

	public YouTubeTimer(YouTubePlayer player) {
        this.mPlayerRef = new WeakReference<YouTubePlayer>(player);
    }
    
    @Override
    public void handleMessage(Message msg) {
    	int currentTimeMillis;
    	
        switch (msg.what) {
        case TIMER:
            try {
            	currentTimeMillis = mPlayerRef.get().getCurrentTimeMillis();
            	
            	int adjustedCurrentTimeMillis = currentTimeMillis;

            	// The first poll, or a changed raw time, resets estimation; an unchanged raw time
            	// takes the else branch. A raw time of 0 is reported as 0 without updating any
            	// state.
            	if(prevTimeMillis == 0 || prevTimeMillis != currentTimeMillis) {
            		if(currentTimeMillis != 0) {
            			// Steps are counted in 100 ms units; e.g. a last reported 1200 and a new
            			// raw 1500 give prevSec 12 and sec 15, so 1300 and 1400 are reported
            			// before 1500.
            			int prevSec = prevAdjustedTimeMillis / DELAY_TIME;
                    	int sec = currentTimeMillis / DELAY_TIME;
                    	if(sec - prevSec > 1) {
                    		for(int ii = 1; ii < sec - prevSec; ii++) {
                            	int pastMakeUpTimeMillis = prevAdjustedTimeMillis + ii * DELAY_TIME;
                            	mListenerRef.get().onTimeElapsed(pastMakeUpTimeMillis);
                    			Log.d(YouTubeTimer.class.getSimpleName(), "*** onTimeElapsed(MakeUp): millis = " + currentTimeMillis + ", adjusted = " + pastMakeUpTimeMillis);
                    		}
                    	}
                    	loopCount = 1;
                    	prevAdjustedTimeMillis = currentTimeMillis;
            		}
            	} else {
            		// A repeated raw time is estimated forward: raw 2000 held over two polls
            		// yields 2100, then 2200. loopCount returns to 1 when the raw time next
            		// changes.
            		adjustedCurrentTimeMillis = currentTimeMillis + (loopCount++ * DELAY_TIME);
            		prevAdjustedTimeMillis = adjustedCurrentTimeMillis;
            	}

            	Log.d(YouTubeTimer.class.getSimpleName(), "*** onTimeElapsed: millis = " + currentTimeMillis + ", adjusted = " + adjustedCurrentTimeMillis);
            	mListenerRef.get().onTimeElapsed(adjustedCurrentTimeMillis);

            	Message timerMsg = obtainMessage(TIMER);
            	// Stored after reporting, so the next poll compares against this raw reading
            	// rather than the estimated one.
            	prevTimeMillis = currentTimeMillis;
                sendMessageDelayed(timerMsg, DELAY_TIME);
            } catch (Exception e) {
            }
            break;
        default:
            break;
        }
    }
    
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
    
    public void setYouTubeTimerListener(Object container) {
        try {
            mListenerRef = new WeakReference<YouTubeTimerListener>((YouTubeTimerListener) container);
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString()
                    + " must implement YouTubeTimerListener");
        }
    }

    public interface YouTubeTimerListener {
        void onTimeElapsed(int millis);
    }
}
