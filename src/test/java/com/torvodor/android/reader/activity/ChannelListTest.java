/*
 * Robolectric tests of the video and audio tabs of the Channels section of MainActivity. Each test
 * builds MainActivity, finds the tab's RecyclerView through channelList, waits until its adapter
 * holds enough rows, then checks titles by adapter position and what row clicks and popup menu
 * items start or store. The list is flat: each channel takes a header row, its preview rows and a
 * "more" row, so positions count across channels. Signed-out actions expect AuthActivity, started
 * for result with REQUEST_CODE_SIGN_IN where a later action must resume; signed-in actions are
 * checked at the backend through subscribedChannels or TestSupport.playlist.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.clickMenuButton;
import static com.torvodor.android.reader.TestSupport.clickPopupMenuItem;
import static com.torvodor.android.reader.TestSupport.row;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.UserChannelSvc;
import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The video and audio channel tabs of the Channels section. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshState();
    }

    @Test
    public void theVideoTabListsChannelsWithPreviewsAndOpensThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = channelList(activity, ChannelVideoListFragment.class);
        // each channel: its row, up to three previews, a "more" row
        waitFor(() -> list.getAdapter().getItemCount() >= 24);
        assertEquals("Morning News English", text(list, 0));
        assertEquals("City opens new library", text(list, 1));
        assertEquals("Local team wins final", text(list, 3));
        assertEquals("Science Shorts", text(list, 5));
        assertEquals("Tokyo Walks", text(list, 15));
        // a channel of chosen items lists them in its own order
        assertEquals("Editor's Picks", text(list, 19));
        assertEquals("Why the sky is blue", text(list, 20));
        // the next page starts at metadata.nextOffset: it is empty, and the list ends
        waitFor(() -> row(list, 0, 6000) != null && list.getAdapter().getItemCount() == 24);

        // Row 5 is the "Science Shorts" header; clicking it opens VideoListActivity with channel
        // 2002 as the "data" extra.
        row(list, 5, 6000).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2002L, ((Channel) opened.getSerializableExtra("data")).getId());

        // a signed-out user is sent to sign in before a video plays
        row(list, 1, 6000).performClick();
        // Row 1 is a preview video, not a channel header, so the click asks for sign-in instead of
        // opening a channel.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAudioTabListsAudioChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = channelList(activity, ChannelAudioListFragment.class);
        // Nine rows come from two channels: "Daily Podcast" at 0 with rows 1 to 3 and its "more"
        // row at 4, then "Story Time" at 5 with previews 6 and 7 and "more" at 8.
        waitFor(() -> list.getAdapter().getItemCount() >= 9);
        assertEquals("Daily Podcast", text(list, 0));
        assertEquals("Episode 1: Learning every day", text(list, 1));
        assertEquals("Story Time", text(list, 5));
        assertEquals("The lighthouse keeper", text(list, 7));
        waitFor(() -> row(list, 0, 6000) != null && list.getAdapter().getItemCount() == 9);

        row(list, 5, 6000).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2102L, ((Channel) opened.getSerializableExtra("data")).getId());

        // a signed-out user adding an episode to the playlist is asked to sign in first
        clickMenuButton(row(list, 1, 6000));
        clickPopupMenuItem("Add to my playlist");
        // The sign-in is started for result, so the fragment can carry on once the user returns
        // signed in.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The audio tab is expected to use the same request code constant as the video tab.
        assertEquals(ChannelVideoListFragment.REQUEST_CODE_SIGN_IN, signIn.requestCode);
    }

    @Test
    public void aSignedInUserSubscribesToAVideoChannelAndUnsubscribes() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = channelList(activity, ChannelVideoListFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() >= 24);

        // Row 5 is channel 2002, so its menu acts on that channel.
        clickMenuButton(row(list, 5, 6000));
        clickPopupMenuItem("Subscribe");
        waitFor(() -> "Subscribed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(subscribedChannels(user).contains(2002L));

        clickMenuButton(row(list, 5, 6000));
        clickPopupMenuItem("Unsubscribe");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Unsubscribed.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(subscribedChannels(user).contains(2002L));
        // Channel 2001 stays subscribed, so unsubscribing removes only the chosen channel.
        assertTrue(subscribedChannels(user).contains(2001L));
    }

    @Test
    public void aSignedOutUserSignsInFirstThenTheChannelIsSubscribed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 0 of sliding_tabs is the tab strip; clicking its second tab selects that tab
        // before the list is looked up.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        RecyclerView list = channelList(activity, ChannelVideoListFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() >= 24);

        clickMenuButton(row(list, 5, 6000));
        clickPopupMenuItem("Subscribe");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(ChannelVideoListFragment.REQUEST_CODE_SIGN_IN, signIn.requestCode);

        // sign-in ends with result 100 and the intent it was started with; the launcher hands it on
        User user = TestSupport.signInDemoUser(activity);
        // Delivering result 100 for the sign-in request resumes the pending subscribe, which the
        // backend must then show for channel 2002.
        shadowOf(activity).receiveResult(signIn.intent, 100, signIn.intent);
        waitFor(() -> subscribedChannels(user).contains(2002L));
    }

    @Test
    public void addingAVideoToThePlaylistStoresItForTheUser() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = channelList(activity, ChannelVideoListFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() >= 24);

        // Row 6 is the first preview of channel 2002, the video with id "v2002-01".
        clickMenuButton(row(list, 6, 6000));
        clickPopupMenuItem("Add to my playlist");
        waitFor(() -> "Added to your playlist.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.playlist(mContext, user, "video").contains("v2002-01"));

        // signed in, a video opens in the player of its channel type
        row(list, 6, 6000).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("v2002-01", ((Video) opened.getSerializableExtra("data")).getId());
    }

    /**
     * Finds the Channels host fragment by its TAG, then the child fragment of exactly the given
     * class (subclasses do not match) and returns its list; with no match the test fails with the
     * class in the message.
     */
    private static RecyclerView channelList(MainActivity activity, Class<?> type) {
        ChannelTabbedFragment tabbed = (ChannelTabbedFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ChannelTabbedFragment.TAG);
        for (Fragment f : tabbed.getChildFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                return (RecyclerView) f.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError(type);
    }

    private List<Long> subscribedChannels(User user) {
        try {
            List<Long> ids = new ArrayList<>();
            // Asks the backend for the user's "video" channels with the user id and the device id
            // of the user's device.
            for (Channel c : UserChannelSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                    .getChannelList(user.getId(), user.getUserDevice().getDeviceId(), "video").execute().body()) {
                ids.add(c.getId());
            }
            return ids;
        } catch (Exception e) {
            // Any failure becomes an unchecked AssertionError, so callers, including lambdas,
            // declare no exceptions and the test fails at once.
            throw new AssertionError(e);
        }
    }

    private static String text(RecyclerView list, int position) {
        // Reads the title text of the row at the given adapter position, passing 6000 on to
        // TestSupport.row.
        return ((TextView) row(list, position, 6000).findViewById(R.id.textViewTitle)).getText().toString();
    }
}
