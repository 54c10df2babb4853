/*
 * Checks that YouTubeRangePlayTimer plays a cued video only between a start time and an end time
 * and reports both edges to its listener, by advancing the main looper's clock with
 * TestSupport.idle instead of waiting in real time.
 */
package com.torvodor.android.lib.media;

import static com.torvodor.android.reader.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.youtube.player.YouTubePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeRangePlayTimerTest {

    @Test
    public void pausesAtTheEndOfTheRange() {
        final List<String> events = new ArrayList<>();
        YouTubePlayer player = new YouTubePlayer();
        player.cueVideo("v2003-01");
        // The range runs from 2000 ms to 5000 ms of the video.
        YouTubeRangePlayTimer timer = new YouTubeRangePlayTimer(player, 2000, 5000);
        // The timer holds its listener weakly, as a screen's field would hold it; the test keeps it.
        YouTubeRangePlayTimer.RangePlayTimerListener listener = new YouTubeRangePlayTimer.RangePlayTimerListener() {
            @Override
            public void onRangePlayStart(int millis) {
                events.add("start " + millis);
            }

            @Override
            public void onRangePlayStop(int millis) {
                events.add("stop " + millis);
            }
        };
        timer.setRangePlayTimerListener(listener);

        timer.play();
        // Playback began at 2000, so 2900 ms later the position is 4900, still inside the range.
        idle(2900);
        assertTrue(player.isPlaying());
        assertEquals(4900, player.getCurrentTimeMillis());

        // Another 200 ms would reach 5100, but the timer pauses at the 5000 end instead; the
        // listener saw the start and the stop at those two positions.
        idle(200);
        assertFalse(player.isPlaying());
        assertEquals(5000, player.getCurrentTimeMillis());
        assertEquals("[start 2000, stop 5000]", events.toString());
        // Keeps the listener strongly reachable until every assertion has run.
        Reference.reachabilityFence(listener);
    }
}
