package com.torvodor.android.lib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.youtube.player.YouTubePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeRangePlayTimerTest {

    @Test
    public void pausesAtTheEndOfTheRange() {
        final List<String> events = new ArrayList<>();
        YouTubePlayer player = new YouTubePlayer();
        player.cueVideo("v2003-01");
        YouTubeRangePlayTimer timer = new YouTubeRangePlayTimer(player, 2000, 5000);
        timer.setRangePlayTimerListener(new YouTubeRangePlayTimer.RangePlayTimerListener() {
            @Override
            public void onRangePlayStart(int millis) {
                events.add("start " + millis);
            }

            @Override
            public void onRangePlayStop(int millis) {
                events.add("stop " + millis);
            }
        });

        timer.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(player.isPlaying());
        assertEquals(4900, player.getCurrentTimeMillis());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(player.isPlaying());
        assertEquals(5000, player.getCurrentTimeMillis());
        assertEquals("[start 2000, stop 5000]", events.toString());
    }
}
