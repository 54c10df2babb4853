/*
 * Tests the pass store. It covers reaching the store from the profile screen, how its three
 * products render, and the redirect for a signed-out user. It also covers how billing results
 * update the session's premium level and the backend purchase history: a cancelled buy, an owned
 * pass, an expired pass and a bought pass shown in the profile. Purchases are seeded with
 * IabHelper.setPurchasedForTest before the store opens. The store's list is then awaited until it
 * has three items and laid out, so rows exist as children. Each result is checked on the local
 * session through UserSessionManager and on the backend through PurchaseSvc.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.layout;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.iab.google.IabHelper;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.PurchaseSvc;
import com.torvodor.android.reader.model.UserPurchase;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Milliseconds in a day. The L keeps the arithmetic in long, since 90 * DAY is 7,776,000,000
     * and would not fit in an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theProfilesBuyButtonOpensTheStoreWithTheThreePassesAndTheirPrices() throws Exception {
        TestSupport.signInDemoUser(mContext);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment profile = showProfile(main);
        profile.getView().findViewById(R.id.buttonPurchase).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());

        // Rows 1 and 2 check label and price concatenated, so "90 days" + "$7.99" must read "90
        // days$7.99".
        RecyclerView list = openStore(intent);
        assertEquals("30 days", text(list, 0, R.id.textViewLabel));
        assertEquals("All transcripts for 30 days", text(list, 0, R.id.textViewProductName));
        assertEquals("$2.99", text(list, 0, R.id.textViewSalePrice));
        assertEquals("90 days$7.99", text(list, 1, R.id.textViewLabel) + text(list, 1, R.id.textViewSalePrice));
        assertEquals("365 days$24.99", text(list, 2, R.id.textViewLabel) + text(list, 2, R.id.textViewSalePrice));
        // With nothing bought, the owned-info line is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.textViewOwnedInfo).getVisibility());
    }

    @Test
    public void aSignedOutUserIsSentToSignInFirst() {
        // No sign-in happens here, so the store runs with no user in the session.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        RecyclerView list = products(store);
        list.getChildAt(1).performClick();
        waitFor(() -> true);

        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        // No dialog is left open: a signed-out click leads to the sign-in screen instead of a
        // purchase prompt.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void buyEndsUnpaidAndTheScreenSaysSo() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        // Nothing is seeded in IabHelper, so the buy started by the click ends as cancelled, which
        // is what the dialog text is checked against.
        RecyclerView list = openStore(null);
        list.getChildAt(0).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(mContext.getString(R.string.msg_purchasing_user_cancelled), dialogMessage());
        // A premium level of -1 means no pass is active, and the backend history stays empty.
        assertEquals(-1, session().getPremiumLevel(mContext));
        assertTrue(history(user).isEmpty());
    }

    @Test
    public void aBoughtPassIsSavedAtTheBackendAndSetsThePremiumLevel() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        // Bought one day ago, so the 90-day pass still has 89 days left.
        long bought = System.currentTimeMillis() - DAY;
        IabHelper.setPurchasedForTest("sku_google_premium_090", "GPA.0090", bought);

        RecyclerView list = openStore(null);
        // The store picks up the owned purchase while it loads. That happens asynchronously, so
        // the test waits until the level turns to 1.
        waitFor(() -> session().getPremiumLevel(mContext) == 1);
        assertEquals("sku_google_premium_090", session().getOwnedProductSku(mContext));

        List<UserPurchase> stored = history(user);
        assertEquals(1, stored.size());
        assertEquals("GPA.0090", stored.get(0).getOrderId());
        // The stored expiry is the purchase time plus the pass length: bought + 90 * DAY.
        assertEquals(Long.valueOf(bought + 90 * DAY), stored.get(0).getProductExpireDate());
        // Row 1 is the 90-day pass, whose owned-info text is filled in once the store has
        // processed the purchase.
        waitFor(() -> text(list, 1, R.id.textViewOwnedInfo).startsWith("Purchased ("));

        // the same pass again: already owned; another pass with more than 15 days left: not yet
        list.getChildAt(1).performClick();
        // Row 1 is the pass already owned.
        assertEquals(mContext.getString(R.string.msg_warn_product_already_owned), dialogMessage());
        list.getChildAt(2).performClick();
        // Row 2 is the 365-day pass, and 89 days remain on the current one, so buying is refused.
        assertEquals(mContext.getString(R.string.msg_warn_purchase_not_allowed_period), dialogMessage());
    }

    @Test
    public void anExpiredPassIsConsumedAndThePremiumLevelCleared() throws Exception {
        TestSupport.signInDemoUser(mContext);
        // The session is told the 30-day pass is active at level 1, while billing reports it was
        // bought 40 days ago. Since 40 > 30, the pass has run out when the store opens.
        session().saveOwnedProduct(mContext, "sku_google_premium_030", 1);
        IabHelper.setPurchasedForTest("sku_google_premium_030", "GPA.0030", System.currentTimeMillis() - 40 * DAY);

        RecyclerView list = openStore(null);
        // Reads the private static map through TestSupport.getStatic. When the map becomes empty,
        // the expired purchase has been consumed.
        final Map<?, ?> owned = (Map<?, ?>) TestSupport.getStatic(IabHelper.class, "sOwnedPurchases");
        waitFor(() -> owned.isEmpty());
        assertEquals(-1, session().getPremiumLevel(mContext));
        assertNull(session().getOwnedProductSku(mContext));
        // After the clear, the 30-day row shows no owned info.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.textViewOwnedInfo).getVisibility());
    }

    @Test
    public void theProfilesPurchaseHistoryListsTheBoughtPass() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        long bought = System.currentTimeMillis() - DAY;
        IabHelper.setPurchasedForTest("sku_google_premium_365", "GPA.0365", bought);
        openStore(null);
        waitFor(() -> session().getPremiumLevel(mContext) == 1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The purchase history is a child fragment of the profile fragment, so it is found through
        // the profile's child fragment manager.
        Fragment history = showProfile(main).getChildFragmentManager().findFragmentById(R.id.fragmentPurchaseHistory);
        final RecyclerView list = (RecyclerView) history.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("All transcripts for 365 days", text(list, 0, R.id.textViewProductName));
        assertEquals("$24.99", text(list, 0, R.id.textViewSalePrice));
        UserPurchase stored = history(user).get(0);
        // The history row shows the stored start and expiry as LocalDate values joined by " ~ ".
        assertEquals(new LocalDate(stored.getProductStartDate()) + " ~ "
                + new LocalDate(stored.getProductExpireDate()), text(list, 0, R.id.textViewOwnedInfo));
    }

    private UserSession session() {
        return UserSessionManager.getInstance(mContext).getSession();
    }

    /**
     * Queries the backend history for this user and device synchronously, through execute().
     */
    private List<UserPurchase> history(User user) throws Exception {
        return PurchaseSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                .getPurchaseHistory(user.getId(), user.getUserDevice().getDeviceId()).execute().body();
    }

    /** Starts the store (from the given intent, if any) and waits until it lists the passes. */
    private static RecyclerView openStore(Intent intent) {
        // A null intent builds the store as if it were launched with no extras.
        return products(Robolectric.buildActivity(StoreActivity.class, intent).setup().get());
    }

    private static RecyclerView products(StoreActivity store) {
        final RecyclerView list = (RecyclerView) store.findViewById(R.id.recyclerViewProductList);
        // The product list fills asynchronously, so the test waits for all three passes before
        // using rows.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // RecyclerView only attaches rows as children after a layout pass, and getChildAt depends
        // on that.
        layout(list, 2000);
        return list;
    }

    private static Fragment showProfile(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.listViewDrawer);
        // Drawer position 2 opens the profile. The fragment is added later, so its tag is polled
        // until it appears.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MyProfileFragment") != null);
        return main.getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
    }

    private static View row(RecyclerView list, int position) {
        // The list is laid out again on each read, so text that is bound after an asynchronous
        // update shows up in the row.
        layout(list, 2000);
        return list.getChildAt(position);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the platform's id for an alert dialog's message TextView.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
