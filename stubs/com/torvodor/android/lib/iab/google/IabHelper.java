// Stand-in for IabHelper, the Google Play in-app billing (v3) helper, whose store is not here.
// It answers unpaid: setup succeeds, the inventory holds the store's three premium passes and no
// purchase, a purchase flow ends without a purchase, and only a test's own call to
// setPurchasedForTest marks a product bought. Listeners are called later on the main thread.
package com.torvodor.android.lib.iab.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /** The products the store lists for this app, by SKU. */
    private static final Map<String, SkuDetails> STORE_PRODUCTS = new LinkedHashMap<String, SkuDetails>();

    static {
        // the same passes as the backend stand-in's products (stubs/backend/data/products.json)
        addStoreProduct(new SkuDetails("sku_google_premium_030", ITEM_TYPE_INAPP, "Premium pass (30 days)",
                "All transcripts for 30 days", "$2.99", 2990000L, "USD"));
        addStoreProduct(new SkuDetails("sku_google_premium_090", ITEM_TYPE_INAPP, "Premium pass (90 days)",
                "All transcripts for 90 days", "$7.99", 7990000L, "USD"));
        addStoreProduct(new SkuDetails("sku_google_premium_365", ITEM_TYPE_INAPP, "Premium pass (365 days)",
                "All transcripts for 365 days", "$24.99", 24990000L, "USD"));
    }

    /** The purchases the store account owns, by SKU; only setPurchasedForTest adds one. */
    private static final Map<String, Purchase> sOwnedPurchases = new LinkedHashMap<String, Purchase>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    private boolean mDisposeAfterAsync;
    private boolean mDisposed;

    /**
     * The key verifies the store's purchase signatures; the stand-in's purchases are not signed.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    private static void addStoreProduct(SkuDetails details) {
        STORE_PRODUCTS.put(details.getSku(), details);
    }

    /**
     * For tests only: records that the store account owns the product, as a purchase (state 0)
     * with the given order id and purchase time. Later inventory queries report it until it is
     * consumed.
     */
    public static void setPurchasedForTest(String sku, String orderId, long purchaseTime) {
        sOwnedPurchases.put(sku, new Purchase(orderId, sku, purchaseTime, 0, "", "token." + orderId, false));
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * A repeat call succeeds again, unlike the real IabHelper, which throws IllegalStateException
     * once setup is done.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Reports the owned purchases and, when querySkuDetails is set, the details of those of
     * moreItemSkus that the store lists. The store has no subscriptions, so moreSubsSkus finds none.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // No setup or disposal check runs first, unlike the real IabHelper, which throws
        // IllegalStateException before setup or after disposal.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (Purchase purchase : sOwnedPurchases.values()) {
                    inventory.addPurchase(purchase);
                }
                if (querySkuDetails && moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        SkuDetails details = STORE_PRODUCTS.get(sku);
                        if (details != null) {
                            inventory.addSkuDetails(details);
                        }
                    }
                }
                flagEndAsync();
                if (!mDisposed) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * There is no store purchase screen, so the flow ends as the real one does when that screen is
     * left without paying (IABHELPER_USER_CANCELLED, no purchase); for a product the account
     * already owns it ends with ITEM_ALREADY_OWNED. No activity is started.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        logDebug("Purchase flow for " + sku + ": no store here, nothing is paid.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (sOwnedPurchases.containsKey(sku)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item: already owned");
                } else {
                    result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase not made: there is no store to pay");
                }
                flagEndAsync();
                if (!mDisposed) {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    /**
     * The stand-in starts no store activity, so no activity result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Removes the purchase from the account when its token matches an owned purchase.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Purchase owned = sOwnedPurchases.get(purchase.getSku());
                if (owned != null && owned.getToken().equals(purchase.getToken())) {
                    sOwnedPurchases.remove(purchase.getSku());
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
                }
                flagEndAsync();
                if (!mDisposed) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /**
     * Disposes now, or when the running operation ends; a disposed helper calls no more listeners.
     */
    public void disposeWhenFinished() {
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            mDisposed = true;
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) {
            mDisposed = true;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
