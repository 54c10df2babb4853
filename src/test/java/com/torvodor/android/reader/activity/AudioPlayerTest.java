/*
 * Drives AudioPlayerActivity together with AudioPlayerService, using Robolectric's shadow media
 * player. Playback starts from the screen, follows the transcript, keeps going after the screen is
 * destroyed, reopens from its notification and switches when another episode is opened. setUp
 * creates the service itself and registers its binder, so the activity binds to that same instance
 * and the tests can read mService directly. Media is registered per URL, before the activity
 * opens, with addMediaInfo (duration and preparation delay) or addException. idle(ms) lets the
 * given time pass so timed callbacks run.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.idle;
import static com.torvodor.android.reader.TestSupport.line;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvodor.android.lib.media.AudioPlayerService;
import com.torvodor.android.lib.media.AudioPlayerView;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.adapter.VideoDataHelper;
import com.torvodor.android.reader.model.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private Application mApp;

    private AudioPlayerService mService;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mApp = RuntimeEnvironment.getApplication();
        // the system's part: the service exists and binding hands out its binder
        mService = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Without this registration the shadow application has no binder to hand to bindService.
        // The binder comes from onBind(null) on the service built above.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, AudioPlayerService.class), mService.onBind(null));
    }

    @Test
    public void theServicePlaysWithTheTranscriptAndGoesOnAfterTheScreenCloses() throws Exception {
        TestSupport.signInDemoUser(mApp);
        Video audio = TestSupport.channelVideo(mApp, 2101, "v2101-01");
        // MediaInfo(105000, 0) gives a 105 s duration and no preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoDataHelper.getContentResourceUrl(audio)),
                new ShadowMediaPlayer.MediaInfo(105000, 0));
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(mApp, AudioPlayerActivity.class).putExtra("data", audio)).setup();
        AudioPlayerActivity activity = controller.get();

        // The activity also starts the service rather than only binding to it, and this start is
        // what lets playback outlive the screen.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(AudioPlayerService.class.getName(), started.getComponent().getClassName());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewTranscript);
        // The transcript loads asynchronously, so Play is pressed only once rows exist.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        idle(0);
        activity.findViewById(R.id.buttonPlayControl).performClick();
        assertTrue(mService.isPlaying());
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // After 21 s of playback the second transcript line (index 1) is shown in white.
        idle(21000);
        assertEquals(Color.WHITE, line(list, 1).getCurrentTextColor());

        // leaving the screen: it unbinds, and the system tells the service its last client left
        controller.pause().stop().destroy();
        // Robolectric records the unbind but does not call onUnbind, so the test calls it with the
        // start intent.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        mService.onUnbind(started);
        idle(1000);
        assertTrue(mService.isPlaying());
        // One more second of idle must push the position past 21000, so playback really went on
        // without a client.
        assertTrue(mService.getCurrentPosition() > 21000);

        // its notification opens the screen again, with no extras, on the audio that plays
        Intent reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The reopen intent has no "data" extra, so the title checked below must come from the
        // audio the service is playing.
        assertFalse(reopen.hasExtra("data"));
        activity = Robolectric.buildActivity(AudioPlayerActivity.class, reopen).setup().get();
        assertEquals(audio.getTitle(), ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        assertTrue(((AudioPlayerView) activity.findViewById(R.id.audioPlayerView)).isPlaying());

        // another episode opened: the one that played stops and is freed, the new one plays
        Field field = AudioPlayerService.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer first = (MediaPlayer) field.get(mService);
        Video next = TestSupport.channelVideo(mApp, 2101, "v2101-02");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoDataHelper.getContentResourceUrl(next)),
                new ShadowMediaPlayer.MediaInfo(135000, 500));
        activity = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(mApp, AudioPlayerActivity.class).putExtra("data", next)).setup().get();
        idle(0);
        // END means release() was called on the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // play is pressed while the new one is still being prepared: it plays once it is ready
        activity.findViewById(R.id.buttonPlayControl).performClick();
        // 600 ms passes the 500 ms delay, so the queued play starts once prepare completes.
        idle(600);
        assertTrue(mService.isPlaying());
    }

    @Test
    public void anAudioThatCannotBeOpenedIsFreedAndPlayOpensItAgain() throws Exception {
        TestSupport.signInDemoUser(mApp);
        Video audio = TestSupport.channelVideo(mApp, 2101, "v2101-01");
        String url = VideoDataHelper.getContentResourceUrl(audio);
        // addException makes setDataSource for this URL throw the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no network"));
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(mApp, AudioPlayerActivity.class).putExtra("data", audio)).setup().get();
        idle(0);
        assertFalse(mService.isPlaying());

        // the network is back
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(105000, 0));
        activity.findViewById(R.id.buttonPlayControl).performClick();
        idle(0);
        assertTrue(mService.isPlaying());
    }
}
