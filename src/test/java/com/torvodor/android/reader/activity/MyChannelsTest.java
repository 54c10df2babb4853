/*
 * Robolectric tests of the My Page tab of MainActivity: the sign-in bar shown when signed out, the
 * grids of subscribed sites, video channels and audio channels chosen by radio buttons, drag
 * reordering of sites and unsubscribing. openMyPage stores the activity controller in mMain, so a
 * test can later stop and restart the same activity after signing in. grid idles the main looper,
 * then returns the list of whichever child fragment is visible on the first pager page, so it must
 * be called again after switching kinds. backendSiteIds reads the site order back from the
 * backend, and drag feeds ItemTouchHelper synthetic touch events.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.idle;
import static com.torvodor.android.reader.TestSupport.layout;
import static com.torvodor.android.reader.TestSupport.row;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.UserChannelSvc;
import com.torvodor.android.reader.model.Site;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyChannelsTest {

    private Context mContext;
    /**
     * Set only by openMyPage; kept so a test can drive the same activity's lifecycle after the
     * page is open.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aSignedOutUserSeesTheTabsAndTheSignInBarThenTheListsOnceSignedIn() throws Exception {
        MyPageTabbedFragment page = openMyPage();
        View root = page.getView();

        ViewGroup strip = (ViewGroup) ((ViewGroup) root.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // The strip holds four tabs; the second one's title must be tab_title_mypage_1.
        assertEquals(4, strip.getChildCount());
        assertEquals(mContext.getString(R.string.tab_title_mypage_1),
                ((TextView) strip.getChildAt(1).findViewById(R.id.tabTitle)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutLogin).getVisibility());
        // Signed out, the bar is visible and the grid is empty.
        assertEquals(0, grid(page).getAdapter().getItemCount());

        root.findViewById(R.id.buttonLogin).performClick();
        Intent next = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());

        // The activity is stopped, the user signs in, and the activity is restarted and resumed;
        // the same page must then hide the bar and load the user's two sites.
        mMain.pause().stop();
        TestSupport.signInDemoUser(mContext);
        mMain.restart().start().resume();
        assertEquals(View.GONE, root.findViewById(R.id.layoutLogin).getVisibility());
        RecyclerView sites = grid(page);
        waitFor(() -> sites.getAdapter().getItemCount() == 2);
    }

    @Test
    public void showsTheSubscriptionsOfEachKindAndOpensThem() throws Exception {
        TestSupport.signInDemoUser(mContext);
        MyPageTabbedFragment page = openMyPage();
        assertEquals(View.GONE, page.getView().findViewById(R.id.layoutLogin).getVisibility());

        RecyclerView sites = grid(page);
        waitFor(() -> sites.getAdapter().getItemCount() == 2);
        assertEquals("Capitol Briefing", name(sites, 0));
        assertEquals("Market Pulse", name(sites, 1));
        // Row 1 is "Market Pulse", so the click opens WebViewActivity with site 1025.
        row(sites, 1, 800).performClick();
        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1025L, ((Site) open.getSerializableExtra("site")).getId());

        // The radio button switches the visible child list, so grid is called again to get the
        // video list.
        page.getView().findViewById(R.id.radioButtonVideoChannels).performClick();
        RecyclerView videos = grid(page);
        waitFor(() -> videos.getAdapter().getItemCount() == 1);
        assertEquals("Morning News English", name(videos, 0));

        page.getView().findViewById(R.id.radioButtonAudioChannels).performClick();
        RecyclerView audios = grid(page);
        waitFor(() -> audios.getAdapter().getItemCount() == 1);
        assertEquals("Daily Podcast", name(audios, 0));
    }

    @Test
    public void aLongPressDragReordersTheSitesAtTheBackend() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        MyPageTabbedFragment page = openMyPage();
        RecyclerView sites = grid(page);
        waitFor(() -> sites.getAdapter().getItemCount() == 2);
        // Lays the grid out so getChildAt returns views with real positions for the drag.
        layout(sites, 800);

        drag(sites, sites.getChildAt(0), sites.getChildAt(1));

        // The adapter moves "Market Pulse" to the first row at once, while the backend order is
        // only checked by waiting.
        assertEquals("Market Pulse", name(sites, 0));
        waitFor(() -> backendSiteIds(user).equals(Arrays.asList(1025L, 1001L)));

        // after the drag, a row's menu acts on the site that it shows
        TestSupport.clickMenuButton(row(sites, 0, 800));
        TestSupport.clickPopupMenuItem(mContext.getString(R.string.action_unsubscribe));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unsubscribing row 0, which now shows site 1025, must leave only 1001 at the backend; a
        // menu still bound to the old position would remove 1001 instead.
        waitFor(() -> backendSiteIds(user).equals(Arrays.asList(1001L)));
    }

    @Test
    public void unsubscribingAVideoChannelRemovesItThereAndAtTheBackend() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        MyPageTabbedFragment page = openMyPage();
        page.getView().findViewById(R.id.radioButtonVideoChannels).performClick();
        RecyclerView videos = grid(page);
        waitFor(() -> videos.getAdapter().getItemCount() == 1);
        layout(videos, 800);

        // The single video channel is child 0 of the laid-out grid.
        TestSupport.clickMenuButton(videos.getChildAt(0));
        TestSupport.clickPopupMenuItem(mContext.getString(R.string.action_unsubscribe));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> videos.getAdapter().getItemCount() == 0);
        // The backend must hold no video channels for the user once the row is gone.
        assertEquals(0, UserChannelSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                .getChannelList(user.getId(), user.getUserDevice().getDeviceId(), "video").execute().body().size());
    }

    /** The ids of the user's sites in the order the backend stand-in keeps. */
    private List<Long> backendSiteIds(User user) {
        List<Long> ids = new ArrayList<>();
        try {
            for (Site site : UserChannelSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                    .getSiteChannelList(user.getId(), user.getUserDevice().getDeviceId()).execute().body()) {
                ids.add(site.getId());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    private MyPageTabbedFragment openMyPage() {
        // setup() builds and resumes MainActivity; the controller is kept in mMain for later
        // lifecycle steps.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        return TestSupport.openMyPage(mMain.get());
    }

    /** The grid of the channel kind on screen in the first tab. */
    private static RecyclerView grid(MyPageTabbedFragment page) {
        // Runs pending main-looper work first, so fragment transactions and adapter updates are
        // done before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Asks the pager's adapter for the item at position 0, the first tab, whose child
        // fragments hold one list per kind.
        MyChannelListFragment channels = (MyChannelListFragment) page.mViewPager.getAdapter().instantiateItem(page.mViewPager, 0);
        for (Fragment child : channels.getChildFragmentManager().getFragments()) {
            // Null entries and hidden children are skipped; the first visible child is the kind on
            // screen.
            if (child != null && child.isVisible()) {
                return (RecyclerView) child.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no channel list on screen");
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position, 800).findViewById(R.id.textViewName)).getText().toString();
    }

    /** A long press on one item, then a move of the finger past another one, as ItemTouchHelper sees it. */
    private static void drag(RecyclerView list, View from, View to) {
        // The finger starts at the centre of the dragged item.
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        // The target overshoots the other item by a quarter of their offset: with from at top 0,
        // to at top 100 and height 100, y is 50 and toY is 175, past the other item's centre at
        // 150.
        float toX = x + (to.getLeft() - from.getLeft()) * 1.25f;
        float toY = y + (to.getTop() - from.getTop()) * 1.25f;
        // Every event of the gesture shares this down time, as in one real touch sequence.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting past the long-press timeout lets the long press fire, which starts the drag
        // before any move arrives.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        // Ten moves, 20 ms apart, each a tenth further: with the numbers above, step 5 sits at y
        // 112.5.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
            idle(20);
        }
        // Lifting the finger at the target ends the drag, and the idle then runs the callbacks
        // that follow the move.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
