/*
 * Plays a YouTube player over one millisecond range and reports its start and end to a listener.
 * play() notifies the listener, seeks to the start position, starts playback and posts the first
 * timer message to this Handler. Each timer message reads the player's current time. Once that
 * time reaches the end position, stop() removes pending timer messages, pauses the player and
 * notifies the listener; until then the message reposts itself after 1 ms.
 * setRangePlayTimerListener must be called before play() or stop(), since both dereference the
 * listener reference.
 */
package com.torvodor.android.lib.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

public class YouTubeRangePlayTimer extends Handler {

	/**
	 * Held weakly, so this Handler does not keep the player or listener alive; get() returns null
	 * once either is collected.
	 */
	private WeakReference<YouTubePlayer> mPlayerRef;
	private WeakReference<RangePlayTimerListener> mListenerRef;

	private static final int TIMER = 1;
	private int startPosition;
	private int endPosition;

	public YouTubeRangePlayTimer(YouTubePlayer player, int startPosition, int endPosition) {
        this.mPlayerRef = new WeakReference<YouTubePlayer>(player);
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }
    
    @Override
    public void handleMessage(Message msg) {
    	int currentTimeMillis;
    	
        switch (msg.what) {
        case TIMER:
            try {
            	currentTimeMillis = mPlayerRef.get().getCurrentTimeMillis();
            	
            	// The test is >=, so a poll that lands past the end still stops playback; e.g. an
            	// end of 5000 and a reading of 5012 stops.
            	if(currentTimeMillis >= endPosition) {
            		stop();
            	} else {
                    Message timerMsg = obtainMessage(TIMER);
                    sendMessageDelayed(timerMsg, 1);            		
            	}
            	
            } catch (Exception e) {
                // Any failure, including a collected player, is logged and the message is not
                // reposted, so polling ends here.
                Log.e(YouTubeRangePlayTimer.class.getSimpleName(), "*** " + e.getMessage(), e);
            }
            break;
        default:
            break;
        }
    }
    
    public void play() {
    	mListenerRef.get().onRangePlayStart(startPosition);
    	mPlayerRef.get().seekToMillis(startPosition);
    	mPlayerRef.get().play();
    	startSchedule();
    }
    
    public void stop() {
		// Pending polls are removed first so no queued message checks the player again after it is
		// paused.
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
     * The cast happens here, so an object that is not a listener fails at registration rather than
     * during playback; the rethrown exception names the container.
     */
    public void setRangePlayTimerListener(Object container) {
        try {
            mListenerRef = new WeakReference<RangePlayTimerListener>((RangePlayTimerListener) container);
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString()
                    + " must implement RangePlayTimerListener");
        }
    }

    public interface RangePlayTimerListener {
    	void onRangePlayStart(int millis);
        void onRangePlayStop(int millis);
    }
}
