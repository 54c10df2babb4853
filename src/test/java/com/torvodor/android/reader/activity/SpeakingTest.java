/*
 * Drives the speaking-practice flow under Robolectric. Text is typed into a video player's
 * dictionary panel and its Speak button is tapped. The intent that click starts is checked, then
 * used to build SpeakingActivity, whose text-to-speech, record and play buttons are exercised in
 * turn. Time passes only through TestSupport.idle, so the recording timer and the end of playback
 * both depend on those idle calls. setUp resets shared state before each test.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpeakingTest {

    private Context mContext;

    @Before
    public void setUp() {
        // Resets state shared between tests before anything is built, so each test's activities
        // start from the same point.
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theWordIsReadAloudRecordedAndPlayedBack() throws Exception {
        // A null option leaves the search mode as it is, so the intent carries the default "word"
        // type.
        Intent intent = speak(null, "journey");
        assertEquals("en", intent.getStringExtra("language"));
        assertEquals("word", intent.getStringExtra("textType"));
        // setup() takes the activity through its lifecycle up to resumed, so its views exist
        // before they are looked up.
        SpeakingActivity speaking = Robolectric.buildActivity(SpeakingActivity.class, intent).setup().get();
        TextView content = (TextView) speaking.findViewById(R.id.textViewContent);
        assertEquals("journey", content.getText().toString());

        speaking.findViewById(R.id.buttonTextToSpeech).performClick();
        // The shadow records what would be spoken instead of producing sound, so the last spoken
        // text is read back from it.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("journey", shadowOf(tts).getLastSpokenText());

        ImageButton record = (ImageButton) speaking.findViewById(R.id.buttonRecord);
        record.performClick();
        // Icons are compared by the resource id the drawable was created from, not by bitmap.
        assertEquals(R.drawable.ic_stop_record, icon(record));
        idle(2500);
        TextView timer = (TextView) speaking.findViewById(R.id.textViewTimer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The timer shows whole seconds, so 2500 ms of idle time reads as "00 : 02".
        assertEquals("00 : 02", timer.getText().toString());
        record.performClick();
        assertEquals(R.drawable.ic_microphone1, icon(record));

        // the recording is the one file the view writes and plays
        String recording = AndroidUtil.mkdirsToExternalStorage("ScanNews") + "/audiorecord.3gp";
        // The shadow media player needs media info registered for a data source before it can play
        // it. A 2000 ms duration with no preparation delay lets playback finish inside the
        // following 2500 ms idle, which turns the icon back to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ImageButton play = (ImageButton) speaking.findViewById(R.id.buttonPlay);
        play.performClick();
        assertEquals(R.drawable.ic_stop_play, icon(play));
        idle(2500);
        assertEquals(R.drawable.ic_play, icon(play));
    }

    @Test
    public void aSentenceSearchIsPractisedAsASentence() throws Exception {
        Intent intent = speak(R.id.radioButtonSentence, "The city opened a new library.");
        assertEquals("sentence", intent.getStringExtra("textType"));
        SpeakingActivity speaking = Robolectric.buildActivity(SpeakingActivity.class, intent).setup().get();
        TextView content = (TextView) speaking.findViewById(R.id.textViewContent);
        // The mask drops the vertical gravity bits, so only the horizontal alignment is compared.
        assertEquals(Gravity.LEFT, content.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    /** Types the text in a player's dictionary panel, with the search option given, and taps Speak. */
    private Intent speak(Integer option, String text) throws Exception {
        // The player's dictionary panel holds the search box, the mode radio buttons and the Speak
        // button that start the speaking screen.
        Intent data = new Intent(mContext, VideoPlayerActivity.class)
                .putExtra("data", TestSupport.channelVideo(mContext, 2001, "v2001-01"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, data).setup().get();
        if (option != null) {
            player.findViewById(option).performClick();
        }
        ((EditText) player.findViewById(R.id.editTextSearch)).setText(text);
        player.findViewById(R.id.buttonSpeak).performClick();
        // getNextStartedActivity hands back the intent the click started without launching it.
        // Asserting its component catches a click that opened some other screen.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(SpeakingActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Reads the resource id the button's current drawable was created from, so callers can compare
     * it with R.drawable constants.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
