/*
 * Robolectric tests of the playlist pages on My page for a signed-in demo user. setUp resets state
 * through TestSupport, signs in and builds MainActivity, then opens My page. Each test reaches a
 * page's RecyclerView through the pager adapter, so page indexes matter: 0 is the channel list, 2
 * holds videos and 3 holds audio. The tests check listing and opening the player, a deletion that
 * the backend must reflect (read through TestSupport.playlist), and an episode added from an audio
 * channel screen that must appear in the audio playlist.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.clickMenuButton;
import static com.torvodor.android.reader.TestSupport.clickPopupMenuItem;
import static com.torvodor.android.reader.TestSupport.row;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.model.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyPlaylistTest {

    private Context mContext;
    private User mUser;
    private MainActivity mActivity;
    private MyPageTabbedFragment mPage;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        // The user is kept so that a test can query its stored playlist at the backend.
        mUser = TestSupport.signInDemoUser(mContext);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mPage = TestSupport.openMyPage(mActivity);
    }

    @Test
    public void showsThePlaylistsAndOpensAVideoInItsPlayer() {
        // Page 2 holds the video playlist and page 3 holds the audio playlist.
        RecyclerView videos = list(2);
        RecyclerView audios = list(3);
        // title waits until exactly one video row with a title is bound, so the list has loaded
        // before anything is checked.
        assertEquals("Rain expected this weekend", title(videos, 1));
        assertEquals(0, audios.getAdapter().getItemCount());

        // The player is expected to receive the clicked Video as the serializable "data" extra,
        // and the next two asserts read it back.
        row(videos, 0, 2000).performClick();
        Intent player = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("v2001-02", ((Video) player.getSerializableExtra("data")).getId());
    }

    @Test
    public void aVideoRemovedFromThePlaylistIsRemovedAtTheBackend() {
        RecyclerView videos = list(2);
        // Called only for its wait, so that row 0 exists before its menu button is clicked.
        title(videos, 1);

        clickMenuButton(row(videos, 0, 2000));
        // The menu item asks for confirmation, and the positive button of the latest dialog gives
        // it.
        clickPopupMenuItem("Delete from my playlist");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Removal finishes asynchronously, so the adapter must be empty before the backend is
        // queried.
        waitFor(() -> videos.getAdapter().getItemCount() == 0);
        assertTrue(TestSupport.playlist(mContext, mUser, "video").isEmpty());
    }

    @Test
    public void anEpisodeAddedInItsChannelShowsUpThroughTheBroadcastAndOpens() {
        RecyclerView audios = list(3);
        // The radio button switches page 0 to audio channels. Idling the main looper runs the
        // posted work before the child fragment is looked up.
        mPage.getView().findViewById(R.id.radioButtonAudioChannels).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The channel list is a child fragment of page 0, found by its audio-channel tag.
        RecyclerView channels = (RecyclerView) ((MyChannelListFragment) page(0)).getChildFragmentManager()
                .findFragmentByTag(MyChannelListFragment.FRAGMENT_TAG_AUDIO_CHANNELS).getView().findViewById(R.id.recyclerView);
        waitFor(() -> channels.getAdapter().getItemCount() == 1);
        row(channels, 0, 2000).performClick();
        // Robolectric does not launch started activities, so the started intent is fed to a newly
        // built AudioListActivity.
        AudioListActivity channel = Robolectric.buildActivity(AudioListActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        RecyclerView episodes = (RecyclerView) channel.findViewById(R.id.recyclerView);
        waitFor(() -> episodes.getAdapter().getItemCount() == 4);

        // With four episodes loaded, position 2 is the third episode.
        clickMenuButton(row(episodes, 2, 2000));
        clickPopupMenuItem("Add to my playlist");

        // The audio playlist on My page is expected to show the new episode without the page being
        // reopened.
        assertEquals("Episode 2: Small habits", title(audios, 1));
        row(audios, 0, 2000).performClick();
        Intent player = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("v2101-02", ((Video) player.getSerializableExtra("data")).getId());
    }

    /**
     * Asks the pager's adapter for the item at this index and returns the page fragment the pager
     * uses there.
     */
    private Fragment page(int index) {
        return (Fragment) mPage.mViewPager.getAdapter().instantiateItem(mPage.mViewPager, index);
    }

    /**
     * Every page layout is expected to have a RecyclerView with id recyclerView. If the page has
     * no view yet, this throws a NullPointerException.
     */
    private RecyclerView list(int page) {
        return (RecyclerView) page(page).getView().findViewById(R.id.recyclerView);
    }

    /** Waits until the playlist shows the given number of items (no loading row), and returns the last one's title. */
    private static String title(RecyclerView list, int count) {
        // Both conditions are needed. The count alone can match while the last position has no
        // title view. For example, count 1 also requires row 0 to carry textViewTitle.
        waitFor(() -> list.getAdapter().getItemCount() == count
                && row(list, count - 1, 2000).findViewById(R.id.textViewTitle) != null);
        return ((TextView) row(list, count - 1, 2000).findViewById(R.id.textViewTitle)).getText().toString();
    }
}
