/*
 * Covers the item lists opened from the Channels section. The cases are video-channel paging under
 * a banner, the sign-in gate, adding to the playlist, opening a player, and a banner display-area
 * rule. openChannel builds a MainActivity, finds the tab fragment of the given class, taps a
 * channel row and returns the started intent, which each test hands to VideoListActivity or
 * AudioListActivity. Rows are laid out at a given height through TestSupport.row, and waitFor
 * polls until asynchronous loads land. The audio test serves its banner from a local HttpServer
 * that blocks until released, so the banner arrives after the first page of items.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.clickMenuButton;
import static com.torvodor.android.reader.TestSupport.clickPopupMenuItem;
import static com.torvodor.android.reader.TestSupport.row;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.model.Banner;
import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.Video;
import com.torvodor.android.reader.view.BannerControlUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/** One channel's items (VideoListActivity, AudioListActivity), opened from the Channels section. */
@RunWith(RobolectricTestRunner.class)
public class ChannelItemListTest {

    /**
     * JUnit makes a new instance for each test, so this initializer reads the application of the
     * current test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshState();
    }

    @Test
    public void aVideoChannelsListPagesUnderItsBanner() {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class,
                openChannel(ChannelVideoListFragment.class, 0)).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // the channel's banner, its first 20 videos, the row that asks for more
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        // Row 0 is the banner row; its pager must end up holding one banner.
        ViewPager banners = (ViewPager) row(list, 0, 800).findViewById(R.id.viewPager);
        waitFor(() -> banners.getAdapter().getCount() == 1);
        assertEquals("City opens new library", title(list, 1));

        // Scrolling to and laying out row 21, the row that asks for more, triggers the next page.
        // The row count becomes 23, and row 22 holds "part 22".
        list.scrollToPosition(21);
        row(list, 21, 800);
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        assertEquals("Morning headlines, part 22", title(list, 22));

        // a signed-out user is sent to sign in before a video plays
        row(list, 22, 4000).performClick();
        // The tap must start AuthActivity rather than a player.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInUserAddsAVideoToThePlaylistAndOpensItsPlayer() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class,
                openChannel(ChannelVideoListFragment.class, 0)).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 22);

        // The overflow menu of row 3 adds that video; both the toast and the backend playlist
        // confirm it.
        clickMenuButton(row(list, 3, 4000));
        clickPopupMenuItem("Add to my playlist");
        waitFor(() -> "Added to your playlist.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.playlist(mContext, user, "video").contains("v2001-03"));

        // another list screen opened meanwhile keeps its own taps
        AudioListActivity other = Robolectric.buildActivity(AudioListActivity.class,
                openChannel(ChannelAudioListFragment.class, 0)).setup().get();
        RecyclerView otherList = (RecyclerView) other.findViewById(R.id.recyclerView);
        waitFor(() -> otherList.getAdapter().getItemCount() == 4);
        row(list, 3, 4000).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("v2001-03", ((Video) player.getSerializableExtra("data")).getId());
    }

    @Test
    public void anAudioChannelsItemsGoToThePlaylistAndOpenInTheAudioPlayer() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        // the banner is held back until the first page of items has arrived
        CountDownLatch bannerHeld = new CountDownLatch(1);
        // The server binds to the resolved address of that host name. Port 0 lets the system
        // choose a free port, which is read back below.
        HttpServer banners = HttpServer.create(new InetSocketAddress(InetAddress.getByName("assets.reader-app.example"), 0), 0);
        banners.createContext("/", exchange -> {
            try {
                // The handler thread blocks here until countDown, holding the banner response.
                bannerHeld.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The banner JSON is read from the stub files, relative to the working directory.
            byte[] body = Files.readAllBytes(Paths.get("stubs/backend/static/europa/banner/banner-2101.json"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        banners.start();
        Intent intent = openChannel(ChannelAudioListFragment.class, 0);
        Channel channel = (Channel) intent.getSerializableExtra("data");
        // The brand's "banner" entry is pointed at the local server and the channel is put back,
        // so the activity reads the changed channel.
        channel.getBrand().put("banner", "http://assets.reader-app.example:" + banners.getAddress().getPort() + "/banner.json");
        intent.putExtra("data", channel);
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Three rows come before the banner has arrived. The banner adds one more at row 0, making
        // 4, which is why "Episode 1" is at row 1.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Row 0 is laid out while the banner is still held, then the banner is released.
        row(list, 0, 4000);
        bannerHeld.countDown();
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // stop(0) closes the server without waiting for open exchanges.
        banners.stop(0);
        assertEquals("Episode 1: Learning every day", title(list, 1));
        assertEquals("Episode 3: Reading aloud", title(list, 3));

        clickMenuButton(row(list, 3, 4000));
        clickPopupMenuItem("Add to my playlist");
        waitFor(() -> "Added to your playlist.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.playlist(mContext, user, "audio").contains("v2101-03"));

        row(list, 3, 4000).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("v2101-03", ((Video) player.getSerializableExtra("data")).getId());
    }

    @Test
    public void aBannerWithDisplayAreasPassesTheItemListsWhichNameNoArea() {
        Banner banner = new Gson().fromJson(
                "{\"name\":\"welcome\",\"active\":true,\"displayAreas\":[{\"area\":\"sites/all\",\"selected\":true}]}",
                Banner.class);
        // A null area stands for a list that names no area. The banner has one selected
        // "sites/all" area and must still be available to it.
        assertTrue(BannerControlUtil.available(mContext, null, banner));
    }

    /** Taps the channel row at the position in the channel tab and returns the intent it started. */
    private static Intent openChannel(Class<?> tab, int position) {
        // Each call builds its own MainActivity, and the returned intent is taken from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChannelTabbedFragment tabbed = (ChannelTabbedFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ChannelTabbedFragment.TAG);
        RecyclerView channels = null;
        // Only a child fragment whose class is exactly the tab matches; a subclass does not.
        for (Fragment f : tabbed.getChildFragmentManager().getFragments()) {
            if (f.getClass() == tab) {
                channels = (RecyclerView) f.getView().findViewById(R.id.recyclerView);
            }
        }
        // The copy is effectively final, so the lambda below may use it.
        RecyclerView list = channels;
        // The wait asks for more than position + 1 rows. For position 0 that means at least 2.
        waitFor(() -> list.getAdapter().getItemCount() > position + 1);
        row(list, position, 4000).performClick();
        // The cast picks the ShadowActivity form of shadowOf, which has getNextStartedActivity.
        return shadowOf((Activity) main).getNextStartedActivity();
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position, 4000).findViewById(R.id.textViewTitle)).getText().toString();
    }
}
