/*
 * Each test builds MainActivity and waits until the site RecyclerView holds more than 20 items,
 * meaning the first page is in. The tests then drive the list through rows bound at a fixed
 * height. Subscription state is checked two ways: each row's ToggleButton in the UI, and the ids
 * returned by UserChannelSvc.getSiteChannelList on the server. The demo user starts subscribed to
 * site 1001 and not to 1002. When a signed-out user subscribes, the test answers the AuthActivity
 * request with result 100 or with a cancel.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.layout;
import static com.torvodor.android.reader.TestSupport.row;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.UserChannelSvc;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.view.HeaderPagerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The site tab of the Channels section: categories, banners, paging, subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class SiteListTest {

    /**
     * Taken when the test instance is built, before setUp runs.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshState();
    }

    @Test
    public void choosingACategoryListsItsSitesWithItsBannersAndScrollingLoadsTheNextPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getItemCount() > 20);

        // The first child of the sliding tabs is the strip holding the tab views, and its child 0
        // is the site tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // tapping the selected site tab opens the categories; Back closes them first
        tabs.getChildAt(0).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Back only closes the popup and leaves the activity running.
        activity.onBackPressed();
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());
        tabs.getChildAt(0).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView categories = (ListView) popup.getContentView().findViewById(android.R.id.list);
        // Laid out so the category rows exist. Row 1 is the politics category.
        layout(categories, 2000);
        categories.getChildAt(1).performClick();

        assertFalse(popup.isShowing());
        assertEquals(activity.getString(R.string.category_politics),
                ((TextView) tabs.getChildAt(0).findViewById(R.id.tabTitle)).getText().toString());
        // header, the first 20 sites of the category, footer, and the row that asks for more
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        // Position 0 is the header, so position 1 is the first site of the category.
        assertEquals("Capitol Briefing", text(list, 1, R.id.textViewName));

        // the category's banners head the list, its own one selected; the list hears the pages
        HeaderPagerView header = (HeaderPagerView) row(list, 0, 800).findViewById(R.id.headerPagerView);
        // The header's pager shows two banners for the category, and item 1 is the category's own
        // banner.
        ViewPager pages = (ViewPager) header.findViewById(R.id.viewPager);
        waitFor(() -> pages.getAdapter().getCount() == 2);
        assertEquals(1, pages.getCurrentItem());
        // Reflection reads the private mListener of the header in a freshly bound row 0. The check
        // is that the list fragment is registered as its listener.
        Field listener = HeaderPagerView.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        assertTrue(listener.get(row(list, 0, 800).findViewById(R.id.headerPagerView)) instanceof SiteListFragment);

        // Binding position 22, the row that asks for more, loads the next page. 26 items means 23
        // sites plus header, footer and that row.
        list.scrollToPosition(22);
        row(list, 22, 800);
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        list.scrollToPosition(23);
        // Sites sit at positions 1 to 23, so position 23 is the last one, with id 1023.
        assertEquals("Zhengzhi Ribao", text(list, 23, R.id.textViewName));

        // a site opens in the reader, in its own language
        row(list, 23, 800).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), reader.getComponent().getClassName());
        // The reader receives the site's language and the Site itself as extras.
        assertEquals("zh", reader.getStringExtra("pageLanguage"));
        assertEquals(1023L, ((Site) reader.getSerializableExtra("site")).getId());
    }

    @Test
    public void aSignedInUserSubscribesToASiteAndUnsubscribes() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getItemCount() > 20);
        assertTrue(toggle(list, 1).isChecked());
        assertFalse(toggle(list, 2).isChecked());

        // turning a subscription off asks first; Cancel keeps it
        toggle(list, 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the dialog must leave the toggle checked and the server still subscribed to
        // 1001.
        waitFor(() -> toggle(list, 1).isChecked());
        assertTrue(subscribedSites(user).contains(1001L));

        // Subscribing needs no confirmation and reports with a toast.
        toggle(list, 2).performClick();
        waitFor(() -> "Subscribed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(subscribedSites(user).contains(1002L));
        assertTrue(toggle(list, 2).isChecked());

        toggle(list, 2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Unsubscribed.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(subscribedSites(user).contains(1002L));
        assertFalse(toggle(list, 2).isChecked());
        // Changing site 1002 must leave the subscription to 1001 untouched.
        assertTrue(subscribedSites(user).contains(1001L));
    }

    @Test
    public void aSiteUnsubscribedInTheReaderShowsUnsubscribedInTheList() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getItemCount() > 20);
        assertTrue(toggle(list, 1).isChecked());

        // The site is unsubscribed through the service, without the UI. The broadcast then makes
        // the list reload and show the change.
        UserChannelSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                .unsubscribeChannel(user.getId(), user.getUserDevice().getDeviceId(), 1001L).execute();
        activity.sendBroadcast(new Intent("com.torvodor.android.reader.ACTION_REMOVE_FROM_MY_CHANNEL_SITE"));
        waitFor(() -> list.getAdapter().getItemCount() > 20 && !toggle(list, 1).isChecked());
    }

    @Test
    public void aSignedOutUserIsAskedToSignInFirstAndTheSiteIsSubscribedAfter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getItemCount() > 20);

        toggle(list, 2).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(SiteListFragment.REQUEST_CODE_SIGN_IN, signIn.requestCode);
        // The intent carries the row position so the subscription can resume after sign-in.
        assertEquals(2, signIn.intent.getIntExtra("position", -1));

        // sign-in ends with result 100 and the intent it was started with
        User user = TestSupport.signInDemoUser(activity);
        // Result 100 after sign-in makes the list subscribe the site at the carried position.
        shadowOf(activity).receiveResult(signIn.intent, 100, signIn.intent);
        waitFor(() -> subscribedSites(user).contains(1002L));
        // the list is loaded again for the signed-in user: both subscriptions show
        waitFor(() -> list.getAdapter().getItemCount() > 20 && toggle(list, 1).isChecked() && toggle(list, 2).isChecked());
    }

    @Test
    public void aCancelledSignInLeavesTheSiteUnsubscribed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getItemCount() > 20);

        toggle(list, 2).performClick();
        // The toggle shows checked right away, before sign-in. The cancelled result must turn it
        // back off.
        assertTrue(toggle(list, 2).isChecked());
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Back on the sign-in screen: AuthActivity gives back no data
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertFalse(toggle(list, 2).isChecked());
    }

    /**
     * TestSupport.find returns the ToggleButton inside the row bound at height 800.
     */
    private static ToggleButton toggle(RecyclerView list, int position) {
        return TestSupport.find(row(list, position, 800), ToggleButton.class);
    }

    /**
     * Collects the ids of the sites the user is subscribed to on the server. An IOException
     * becomes an AssertionError.
     */
    private List<Long> subscribedSites(User user) {
        try {
            List<Long> ids = new ArrayList<>();
            for (Site site : UserChannelSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                    .getSiteChannelList(user.getId(), user.getUserDevice().getDeviceId()).execute().body()) {
                ids.add(site.getId());
            }
            return ids;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the text of the view with this id in the row bound at height 800.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position, 800).findViewById(id)).getText().toString();
    }
}
