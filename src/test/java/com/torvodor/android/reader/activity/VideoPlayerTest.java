/*
 * Robolectric tests that open VideoPlayerActivity for video "v2001-01" of channel 2001 and drive
 * it as a user would. They cover the transcript, playback, the premium cut-off, translations,
 * dictionary lookups, the vocabulary limit, the playlist and the MediaPlayer life cycle. Every
 * test starts from TestSupport.freshState(). Most tests then sign in, call open(), and call
 * transcript() to wait for the lines and lay them out. Media info has to be registered with
 * ShadowMediaPlayer for the video's content URL before the player opens it. So open() registers
 * 105 s with no preparing delay, and surface() registers it again with the delay a test needs,
 * just before it reports the surface as available.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.find;
import static com.torvodor.android.reader.TestSupport.idle;
import static com.torvodor.android.reader.TestSupport.layout;
import static com.torvodor.android.reader.TestSupport.line;
import static com.torvodor.android.reader.TestSupport.tapWord;
import static com.torvodor.android.reader.TestSupport.row;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.iab.google.IabHelper;
import com.torvodor.android.lib.media.VideoTextureView;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.adapter.TranscriptAdapter;
import com.torvodor.android.reader.adapter.VideoDataHelper;
import com.torvodor.android.reader.dao.VocabularyManager;
import com.torvodor.android.reader.model.TimedText;
import com.torvodor.android.reader.model.Video;
import com.torvodor.android.reader.view.TranscriptView;
import com.torvodor.android.reader.webview.dictionary.DictionaryJavascriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * The Robolectric application, read again before each test; the tests use it for the "conf"
     * preferences, string resources and the session.
     */
    private Context mContext;

    @Before
    public void setUp() {
        // Runs before anything else in each test, so the preferences and sign-in that a test sets
        // are applied on top of it.
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theTranscriptFollowsThePlaybackAndALineReplays() throws Exception {
        // Every transcript test signs in first; aGuestGetsNoTranscript shows that without a
        // session the adapter stays empty.
        TestSupport.signInDemoUser(mContext);
        VideoPlayerActivity activity = open("v2001-01");
        // Waits for the adapter to fill, lays the list out at 4000 and requires exactly four
        // visible rows.
        RecyclerView list = transcript(activity, 4);
        assertEquals("Good morning, and welcome to the news.", line(list, 0).getText().toString());

        play(activity);
        // After 21 s of playback the second line is the current one: white marks the line under
        // the playhead, and the first line has lost that colour.
        idle(21000);
        assertEquals(Color.WHITE, line(list, 1).getCurrentTextColor());
        assertTrue(Color.WHITE != line(list, 0).getCurrentTextColor());

        // tap the first line (pauses), then its play button: lines 1.0 s to 6.5 s play again
        VideoTextureView player = (VideoTextureView) activity.findViewById(R.id.textureView);
        // A tap on the row alone must pause playback, which the next assertion checks before the
        // row's button is used.
        row(list, 0, 4000).performClick();
        assertFalse(player.isPlaying());
        find(row(list, 0, 4000), Button.class).performClick();
        idle(100);
        assertTrue(player.isPlaying());
        // 100 ms after the tap on the button the position is in [1000, 2000), so playback jumped
        // back to the line's start at 1.0 s and did not resume where it paused near 21 s.
        assertTrue(player.getCurrentPosition() >= 1000 && player.getCurrentPosition() < 2000);
        idle(6000);
        assertFalse(player.isPlaying());
        // Had playback gone on from about 1.1 s for 6 s, it would stand near 7.1 s; a stopped
        // player at 6.5–6.6 s shows that it halts at the line's end.
        assertTrue(player.getCurrentPosition() >= 6500 && player.getCurrentPosition() < 6600);
    }

    @Test
    public void withoutAPassTheTranscriptStopsAfterOneMinuteAndBuyOpensTheStore() throws Exception {
        TestSupport.signInDemoUser(mContext);
        VideoPlayerActivity activity = open("v2001-01");
        RecyclerView list = transcript(activity, 4);

        // three lines up to 60 s, then the footer in place of the line at 65 s
        assertEquals("Experts say the climate will stay mild this week.", line(list, 2).getText().toString());
        // Without a pass the fourth row is the footer, not a line, so line() gives null for it.
        assertEquals(null, line(list, 3));
        find(row(list, 3, 4000), Button.class).performClick();
        // The footer's button is expected to start StoreActivity, read from the activity's next
        // started intent.
        assertEquals(StoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPassBoughtInTheStoreShowsTheWholeTranscript() throws Exception {
        TestSupport.signInDemoUser(mContext);
        // Records a bought premium SKU before the store screen is built, so the screen finds it
        // when it queries purchases.
        IabHelper.setPurchasedForTest("sku_google_premium_030", "GPA.1030", System.currentTimeMillis());
        // held, so that the store screen stays while it checks the pass with the backend
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Waits until the session reports premium level 1 before opening the video, so the
        // transcript is loaded with the pass already in place.
        waitFor(() -> UserSessionManager.getInstance(mContext).getSession().getPremiumLevel(mContext) == 1);

        VideoPlayerActivity activity = open("v2001-01");
        RecyclerView list = transcript(activity, 4);
        // Four rows are laid out with or without the pass (three lines plus footer without it), so
        // the text of the fourth row is what shows the full transcript.
        assertEquals("That is all for today. Thank you for listening.", line(list, 3).getText().toString());
        assertEquals(4, list.getAdapter().getItemCount());

        // and the line past the first minute is followed too
        play(activity);
        // 66 s of playback passes the fourth line's start at 65 s; it turns white only if
        // following goes past the one-minute cut-off.
        idle(66000);
        assertEquals(Color.WHITE, line(list, 3).getCurrentTextColor());
    }

    @Test
    public void theTranslationInTheUsersLanguageShowsUnderEachLine() throws Exception {
        // The language is written to the "conf" preferences before sign-in and before the activity
        // opens, so the translation is fetched in Korean.
        mContext.getSharedPreferences("conf", Context.MODE_PRIVATE).edit().putString("prefLanguage", "ko").commit();
        TestSupport.signInDemoUser(mContext);
        VideoPlayerActivity activity = open("v2001-01");
        final RecyclerView list = transcript(activity, 4);
        // Translations arrive after the lines, so the test waits on the model's translation field
        // rather than on the view.
        waitFor(() -> ((TranscriptAdapter) list.getAdapter()).getItem(1).getTranslation() != null);

        // The translation's TextView is taken as the second child of the row that holds the line's
        // TextView.
        TextView translation = (TextView) ((ViewGroup) line(list, 1).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, translation.getVisibility());
        assertEquals("시는 오랜 계획 끝에 새 도서관을 열었습니다.", translation.getText().toString());

        // a translation that comes after the screen has cleared its lines (on leaving) is dropped
        TranscriptAdapter adapter = (TranscriptAdapter) list.getAdapter();
        TimedText late = adapter.getItem(1);
        adapter.clearAll();
        adapter.addTranslation(late);
        // After clearAll() a late addTranslation() must not bring its line back, so the adapter
        // still has no first item.
        assertEquals(null, adapter.getItem(0));
    }

    @Test
    public void aSubtitleFileWithAnExtraBlankLineAndNoLastOneKeepsEveryLine() throws Exception {
        // Built directly with no activity, so this test checks only the parsing of the subtitle
        // stream.
        TranscriptView view = new TranscriptView(mContext);
        // "One" is followed by two blank lines, and "Three" has no blank line after it; both edge
        // cases must keep their cue.
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nOne\n\n\n2\n00:00:03,000 --> 00:00:04,000\nTwo\n\n"
                + "3\n00:00:05,000 --> 00:00:06,000\nThree";
        VideoDataHelper.loadSubtitleStreamToTranscriptView(1, new ByteArrayInputStream(srt.getBytes("UTF-8")),
                view, VideoDataHelper.TRANSCRIPT_ORIGINAL);
        TranscriptAdapter adapter = (TranscriptAdapter) find(view, RecyclerView.class).getAdapter();
        assertEquals(3, adapter.getItemCount());
        // The second and third items are checked by text, so an empty block taken as a cue, or a
        // lost last cue, would shift or drop them.
        assertEquals("Two", adapter.getItem(1).getText());
        assertEquals("Three", adapter.getItem(2).getText());
    }

    @Test
    public void aGuestGetsNoTranscript() throws Exception {
        VideoPlayerActivity activity = open("v2001-01");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewTranscript);
        // No sign-in here, so the adapter is read without waiting and must hold no items.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aTaggedWordOpensTheBackendsEntry() throws Exception {
        TestSupport.signInDemoUser(mContext);
        VideoPlayerActivity activity = open("v2001-01");
        // Taps the word "journey" in the second line of the transcript.
        tapWord(transcript(activity, 4), 1, "journey");

        final TextView entry = (TextView) activity.findViewById(R.id.textViewWord);
        // The entry text comes from the backend asynchronously, so the test waits until the
        // definition appears.
        waitFor(() -> entry.getText().toString().contains("an act of travelling from one place to another"));
        assertTrue(entry.getText().toString().contains("journey"));
        // The dictionary panel must be shown as well as filled.
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.viewDictionary)).getVisibility());
    }

    @Test
    public void aWordIsSavedUntilTheVocabularyIsFull() throws Exception {
        // The limit of one word is set before sign-in and opening, so the second save goes past
        // it.
        mContext.getSharedPreferences("conf", Context.MODE_PRIVATE).edit().putInt("maxVocabularySize", 1).commit();
        TestSupport.signInDemoUser(mContext);
        VideoPlayerActivity activity = open("v2001-01");
        RecyclerView list = transcript(activity, 4);

        // the tapped "Experts" is looked up (and saved) as the lower-cased, stemmed search text
        lookUpAndSave(activity, list, 2, "Experts");
        // The saved text is read from the search field rather than taken as "Experts", because the
        // lookup lower-cases and stems the word.
        String saved = ((TextView) activity.findViewById(R.id.editTextSearch)).getText().toString();
        assertEquals(1, VocabularyManager.getInstance().getVocabularySize());
        // The first save fills the one-word vocabulary and shows the saved-word toast with that
        // search text.
        assertEquals(mContext.getString(R.string.msg_saved_word, saved), ShadowToast.getTextOfLatestToast());

        lookUpAndSave(activity, list, 1, "library");
        assertEquals(1, VocabularyManager.getInstance().getVocabularySize());
        // The second save leaves the size at 1, and an alert dialog is shown instead.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theVideoIsAddedToThePlaylist() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        VideoPlayerActivity activity = open("v2001-01");
        shadowOf(activity).clickMenuItem(R.id.action_add_to_my_playlist);
        String added = mContext.getString(R.string.msg_success_add_video_to_playlist);
        // Adding to the playlist finishes asynchronously, so the test waits for the success toast
        // before reading the playlist.
        waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()));

        List<String> ids = TestSupport.playlist(mContext, user, "video");
        // The list itself is the failure message, so a failed check prints every id that was
        // found.
        assertTrue(ids.toString(), ids.contains("v2001-01") && ids.contains("v2001-02"));
    }

    @Test
    public void aLinePlayedWhileTheVideoIsStillPreparingStartsOnceItIsReady() throws Exception {
        TestSupport.signInDemoUser(mContext);
        VideoPlayerActivity activity = open("v2001-01");
        RecyclerView list = transcript(activity, 4);
        // Preparing takes 500 ms here, and the line is played at once, while the player is still
        // preparing.
        VideoTextureView player = surface(activity, 500);
        playFirstLine(list);
        // 600 ms passes the 500 ms preparing time, so the play request made during preparation
        // must have started playback.
        idle(600);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aPlayerThatFailsOrLosesItsSurfaceIsReleasedAndALineOpensANewOne() throws Exception {
        TestSupport.signInDemoUser(mContext);
        VideoPlayerActivity activity = open("v2001-01");
        RecyclerView list = transcript(activity, 4);
        // the video cannot be opened at first, then it can
        ShadowMediaPlayer.addException(source(activity), new IOException("no network"));
        // Opening fails with the IOException registered for this data source.
        VideoTextureView player = surface(activity, 0);
        // resetStaticState() also drops the media info, so it is registered again before the line
        // is played.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(source(activity), new ShadowMediaPlayer.MediaInfo(105000, 0));
        playFirstLine(list);
        idle(100);
        // Playing a line after the failed open must open a new player that succeeds.
        assertTrue(player.isPlaying());

        // an error while it plays
        MediaPlayer failed = mediaPlayer(player);
        // Reports a server-died error on the current MediaPlayer; it must end up released
        // (State.END).
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
        playFirstLine(list);
        idle(100);
        assertTrue(player.isPlaying());

        // the surface goes
        MediaPlayer last = mediaPlayer(player);
        // TextureView's listener contract: returning true lets the SurfaceTexture be released
        // after the callback.
        assertTrue(player.getSurfaceTextureListener().onSurfaceTextureDestroyed(player.getSurfaceTexture()));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    private VideoPlayerActivity open(String videoId) throws Exception {
        // Every test uses a video from channel 2001 built by TestSupport.
        Video video = TestSupport.channelVideo(mContext, 2001, videoId);
        // Registers 105 s with no preparing delay for the exact URL the player will open; without
        // it the shadow player has no media for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoDataHelper.getContentResourceUrl(video)),
                new ShadowMediaPlayer.MediaInfo(105000, 0));
        // The video travels as the "data" extra, the same key that source() reads back.
        Intent intent = new Intent(mContext, VideoPlayerActivity.class).putExtra("data", video);
        // setup() takes the activity through create, start and resume before the test touches it.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /** The surface appears (as the system would report it), then the user taps play. */
    private static void play(VideoPlayerActivity activity) {
        VideoTextureView player = surface(activity, 0);
        // Lets the work posted by the surface callback run before the tap, so the zero-delay
        // preparation can finish first.
        idle(0);
        activity.findViewById(R.id.buttonPlayControl).performClick();
        // The tap must leave the player playing, so each caller starts from running playback.
        assertTrue(player.isPlaying());
    }

    private static DataSource source(VideoPlayerActivity activity) {
        // Rebuilt from the activity's own intent, so a shadow registration or exception matches
        // the URL the player uses.
        return DataSource.toDataSource(VideoDataHelper.getContentResourceUrl(
                (Video) activity.getIntent().getSerializableExtra("data")));
    }

    /** The surface appears, as the system would report it; the video takes the given time to prepare. */
    private static VideoTextureView surface(VideoPlayerActivity activity, int prepareMillis) {
        // Registers the media info again for the same source, replacing what open() set, with the
        // requested preparing delay.
        ShadowMediaPlayer.addMediaInfo(source(activity), new ShadowMediaPlayer.MediaInfo(105000, prepareMillis));
        VideoTextureView player = (VideoTextureView) activity.findViewById(R.id.textureView);
        // A new texture on every call, so each call reports a fresh surface.
        SurfaceTexture texture = new SurfaceTexture(0);
        player.setSurfaceTexture(texture);
        // The listener is called directly with a 640×358 size, as the system would call it.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 358);
        return player;
    }

    private static MediaPlayer mediaPlayer(VideoTextureView player) throws Exception {
        // Reads the private field mMediaPlayer, so renaming that field breaks these tests.
        Field field = VideoTextureView.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    /** Taps the first line (pauses), then its play button: lines 1.0 s to 6.5 s play. */
    private static void playFirstLine(RecyclerView list) {
        row(list, 0, 4000).performClick();
        // The row is looked up again for its button; both calls use the same 4000 layout height as
        // transcript().
        find(row(list, 0, 4000), Button.class).performClick();
    }

    /** A tap on a dictionary-site page lookup: the word, the page's HTML through the bridge, Save. */
    private static void lookUpAndSave(VideoPlayerActivity activity, RecyclerView list, int line, String word) {
        tapWord(list, line, word);
        // Lets the tap's work run, so the dictionary page has been loaded before the bridge is
        // used.
        idle(0);
        WebView page = (WebView) activity.findViewById(R.id.webViewDictionary);
        // The page's JavaScript bridge, registered under the name "AndroidDic", is fetched from
        // the WebView's shadow.
        DictionaryJavascriptInterface bridge = (DictionaryJavascriptInterface) shadowOf(page)
                .getJavascriptInterface("AndroidDic");
        // The test calls processHtml itself with the last loaded URL and a minimal page whose
        // heading is the word.
        bridge.processHtml(shadowOf(page).getLastLoadedUrl(), "<html><body><h1>" + word + "</h1></body></html>");
        activity.findViewById(R.id.buttonSave).performClick();
    }

    private static RecyclerView transcript(VideoPlayerActivity activity, final int rows) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewTranscript);
        // the whole file is loaded in one callback
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Layout at a height of 4000 gives the list the room that the row-count check relies on.
        layout(list, 4000);
        // An exact count, so a missing or extra row (such as the footer) fails here.
        assertEquals(rows, list.getChildCount());
        return list;
    }
}
