/*
 * Checks that YouTubePlayerActivity's transcript follows the YouTube player. The transcript for
 * fixture video 2003 loads from the backend, and the line at the playback position turns white.
 * Tapping a line pauses playback, and the line's play button replays that line's span and stops at
 * its end. Tapping a tagged word pauses and shows the backend's dictionary entry. The test reaches
 * the player by initializing the player fragment again with its own listener. Playback time moves
 * only through idle calls.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.find;
import static com.torvodor.android.reader.TestSupport.idle;
import static com.torvodor.android.reader.TestSupport.layout;
import static com.torvodor.android.reader.TestSupport.line;
import static com.torvodor.android.reader.TestSupport.row;
import static com.torvodor.android.reader.TestSupport.tapWord;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerTest {

    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theTranscriptFollowsTheYouTubePlayerAndALineReplays() throws Exception {
        TestSupport.signInDemoUser(mContext);
        Intent intent = new Intent(mContext, YouTubePlayerActivity.class)
                .putExtra("data", TestSupport.channelVideo(mContext, 2003, "v2003-01"));
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewTranscript);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        layout(list, 4000);
        // At a layout height of 4000, four transcript rows are attached as children.
        assertEquals(4, list.getChildCount());
        assertEquals("Our journey starts at the old tram stop.", line(list, 1).getText().toString());

        YouTubePlayer player = player(activity);
        assertEquals("Tq7bX2mK9pA", player.getVideoId());
        player.seekToMillis(45000);
        player.play();
        idle(1000);
        assertEquals(Color.WHITE, line(list, 2).getCurrentTextColor());
        assertTrue(Color.WHITE != line(list, 1).getCurrentTextColor());

        // tap the second line (pauses), then its play button: 20 s to 27 s play again
        row(list, 1, 4000).performClick();
        assertFalse(player.isPlaying());
        find(row(list, 1, 4000), Button.class).performClick();
        assertTrue(player.isPlaying());
        // The replayed span runs from 20 s to 27 s, 7 s in all, so a 7500 ms idle outlasts it and
        // playback has stopped.
        idle(7500);
        assertFalse(player.isPlaying());
        // The position must have stopped at the line's end, allowing up to 200 ms past 27000 ms.
        assertTrue(player.getCurrentTimeMillis() >= 27000 && player.getCurrentTimeMillis() < 27200);

        // a tagged word pauses playback and shows the backend's entry
        player.play();
        tapWord(list, 1, "journey");
        assertFalse(player.isPlaying());
        final TextView entry = (TextView) activity.findViewById(R.id.textViewWord);
        // The entry comes from the backend asynchronously, so the test waits for the definition
        // text before checking the panel is visible.
        waitFor(() -> entry.getText().toString().contains("an act of travelling from one place to another"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewDictionary).getVisibility());
    }

    /** The player the fragment hands out, as the screen got it. */
    private static YouTubePlayer player(YouTubePlayerActivity activity) {
        // A one-element array lets the anonymous listener hand the player out, since a local
        // variable captured by it must be effectively final.
        final YouTubePlayer[] player = new YouTubePlayer[1];
        ((YouTubePlayerSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.youTubePlayerFragment))
                .initialize(null, new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer p, boolean restored) {
                        player[0] = p;
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult r) {
                    }
                });
        // Runs pending work so the listener has fired before the array is read. The failure
        // callback does nothing, so a failed initialization leaves the result null.
        idle(0);
        return player[0];
    }
}
