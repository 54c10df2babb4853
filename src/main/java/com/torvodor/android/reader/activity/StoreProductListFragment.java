/*
 * Shows the premium pass products sold through in-app billing, lets the user buy one, and keeps
 * the list, the user session and a purchase server in step. After onCreateView builds the views,
 * onActivityCreated sets up the billing helper. Its setup callback queries the inventory for three
 * fixed SKUs, and that listener fills the adapter and saves the first owned SKU it finds to the
 * server. Every server save, whether it answers or fails, triggers an expiration check that either
 * consumes an expired purchase or marks the item owned with its dates. A buy click checks
 * ownership and a 15-day window before launching the purchase flow. The purchase-finished listener
 * then saves the new purchase and fetches its dates back by order id, and a null mGoogleIabHelper
 * tells every callback that the fragment was destroyed.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.iab.google.IabHelper;
import com.torvodor.android.lib.iab.google.IabResult;
import com.torvodor.android.lib.iab.google.Inventory;
import com.torvodor.android.lib.iab.google.Purchase;
import com.torvodor.android.lib.iab.google.SkuDetails;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.lib.widget.SpaceDividerItemDecoration;
import com.torvodor.android.lib.widget.text.HtmlTagHandler;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.StoreProductListAdapter;
import com.torvodor.android.reader.endpoint.PurchaseSvc;
import com.torvodor.android.reader.endpoint.PurchaseSvcApi;
import com.torvodor.android.reader.model.Product;
import com.torvodor.android.reader.model.UserPurchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoreProductListFragment extends BaseFragment
{
	private static final String TAG = StoreProductListFragment.class.getSimpleName();

	/**
	 * Created in initGoogleInAppBillingHelper and set to null in onDestroy; each billing listener
	 * checks it for null and quits, because billing answers can arrive after the fragment is gone.
	 */
	private IabHelper mGoogleIabHelper;
	
	// Request code for the purchase flow
    static final int REQUEST_CODE_PURCHASE = 10001;
	
	private View mScreenMain;
	private View mScreenWait;	
	/**
	 * Made visible when billing setup starts and hidden only after a successful inventory query
	 * has been processed, for both signed-in and signed-out users.
	 */
	private ProgressBar mProgressBar;
	private TextView mTextViewDescription;
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Holds Products built from SkuDetails, looked up by position or by SKU; each Product's
	 * attributes (purchaseState, productStartDate, productExpireDate) carry the ownership state
	 * written by the inventory listener and the server answers, and the click listener reads them.
	 */
	private StoreProductListAdapter mAdapter;
		
	/**
	 * Sent to the tracker as the screen name on each resume and used as the category of the
	 * purchase analytics events.
	 */
	private static final String SCREEN_NAME = "StoreProductList";
	
	public StoreProductListFragment() 
	{
        // Required empty public constructor
    }
	
	/**
	 * The adapter starts empty here; it gets its products only when the inventory query answers,
	 * so a click cannot happen before billing setup has at least reached that point.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store_product_list, container, false);
        mScreenMain = view.findViewById(R.id.screen_main);
        mScreenWait = view.findViewById(R.id.screen_wait);        
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Raised above its siblings so the spinner stays visible over the list while billing
        // loads.
        mProgressBar.bringToFront();
        mTextViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        mTextViewDescription.setText(Html.fromHtml(getString(R.string.text_store_description), null, new HtmlTagHandler()));
        
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewProductList);        
		mRecyclerView.addItemDecoration(new SpaceDividerItemDecoration(20));
        // use a linear layout manager
        mRecyclerView.setHasFixedSize(true);
        // The layout manager and adapter get the application context rather than the activity.
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // specify an adapter
        mAdapter = new StoreProductListAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        
        // The listener field is set by its initializer when the fragment is constructed, so it is
        // already non-null when this view is built.
        mAdapter.setOnItemClickListener(mItemClickListener);
        
        return view;
	}
	
	/**
	 * Billing setup starts here rather than in onCreateView because it needs
	 * getActivity().getApplication() and the progress bar that onCreateView has just bound.
	 */
	@Override
    public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		initGoogleInAppBillingHelper();
	}
	
	@Override
    public void onResume() 
    {
        super.onResume();
        
        Log.d(TAG, "*** onResume()");
                
        // Each resume logs one screen view under SCREEN_NAME, so returning from the purchase flow
        // counts again.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }
	
	@Override
    public void onDestroy() 
	{
        super.onDestroy();
        
        Log.d(TAG, "Destroying In-App Billing helper.");
        // The helper is null if onActivityCreated never ran or onDestroy already ran.
        if (mGoogleIabHelper != null) 
        {
        	try
        	{
        		mGoogleIabHelper.disposeWhenFinished();
        	}
        	catch(Exception e)
        	{
        		// No-point, application is terminating...
        		Log.e(TAG, e.getMessage(), e);
        	}
        	// Clearing the field is the signal the pending setup, inventory, purchase and consume
        	// listeners check before touching the UI.
        	mGoogleIabHelper = null;
        }        
    }	
	
	/**
	 * The purchase flow started with REQUEST_CODE_PURCHASE returns here; the helper matches the
	 * request code and calls mPurchaseFinishedListener. When the helper is null the result is
	 * dropped and not passed to super either.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "*** onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
        if(mGoogleIabHelper != null)
        {
	        if (!mGoogleIabHelper.handleActivityResult(requestCode, resultCode, data)) 
	        {
	        	// not handled, so handle it ourselves (here's where you'd
	            // perform any handling of activity results not related to in-app
	            // billing...
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	        else 
	        {
	            Log.d(TAG, "onActivityResult handled by IABUtil.");
	        }
        }
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        // Runs after onActivityResult hands the result to the helper. On success it builds a
        // UserPurchase from the adapter's Product, saves it with a follow-up fetch of its dates,
        // marks the SKU owned in the session and logs an analytics event.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
           
            // if we were disposed of in the meantime, quit.
            if (mGoogleIabHelper == null) return;            

            if (result.isFailure()) 
            {
            	// -1005: the user cancelled the purchase
            	if(result.getResponse() == -1005)
            	{
            		// A cancellation gets a localized user message instead of the raw error report
            		// used for other failures.
            		alert(TAG, getString(R.string.msg_purchasing_user_cancelled));
            	}
            	else
            	{
            		complain(TAG, "Error purchasing: " + result);
            	}
            	                
                setWaitScreen(false);                
                return;
            }
            
            if(!verifyDeveloperPayload(purchase))
            {
            	complain(TAG, "Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }
            
            Log.d(TAG, "Purchase successful.");
            
            Context context = getActivity().getApplicationContext();
            UserSession userSession = UserSessionManager.getInstance(context).getSession();
            
            // The adapter's own Product object is attached to the record, so the saved purchase
            // and the analytics value below share its SKU and price.
            Product prodItem = mAdapter.getItem(purchase.getSku());
            UserPurchase userPurchase = toUserPurchaseObject(userSession.getUser(context), purchase, prodItem);
            // Passing true makes the save, once successful, fetch the purchase by order id and
            // write its start and expire dates onto the list item; the null lists make the
            // expiration check after the save do nothing.
            saveOrUpdatePurchase(userPurchase, true, null, null);
            
            // Record the owned product in the session
            userSession.saveOwnedProduct(context, userPurchase.getSku(), 1);
            
            // The event value is the price in micro-units, so a price of 2.99 is sent as 2990000.
            getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(SCREEN_NAME)
                .setAction("onPurchaseFinished")
                .setLabel(prodItem.getSku())
                .setValue(prodItem.getPriceAmountMicros())
                .build());
        }
    };
    
    // Called when the buy button for a store product is clicked
 	StoreProductListAdapter.OnItemClickListener mItemClickListener = new StoreProductListAdapter.OnItemClickListener() 
 	{
		// Sends signed-out users to AuthActivity; otherwise it blocks buying an item already in
		// purchaseState 0 and blocks a switch while more than 15 days remain on the owned item,
		// then launches the purchase flow.
		@Override
		public void onItemClick(View view, int position) 
		{
			Log.d(TAG, "Buy button clicked.");        		    
		    
		    UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
            // Only an existing, signed-out session is redirected; a null session goes on to the
            // purchase branch.
            if(userSession != null && !userSession.isSignedIn())
            {
                Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                startActivity(intent);
            }
            else
            {
	            Product item = mAdapter.getItem(position);
	            
	            // Check if you have state attributes for this item
	            Product ownedItem = mAdapter.findOwnedItem();	            
	            // The purchaseState attribute exists only after the inventory listener, the
	            // order-id fetch or the expiration check wrote it; state 0 is treated as owned,
	            // and any other state continues to the purchase without the period check.
	            if(item.getAttribute("purchaseState") != null)
	            {
	            	// Purchased at least once.
	            	int purchaseState = (Integer) item.getAttribute("purchaseState");
	            	if(purchaseState == 0)
	            	{
	            		alert(TAG, getString(R.string.msg_warn_product_already_owned));
	            		return;
	            	}
	            }
	            else
	            {
	            	// The user may be trying to switch to different product,
	            	// check if the new product is still within the grace period
	            	if(ownedItem != null && !item.getSku().equals(ownedItem.getSku()))
	            	{
	            		Long myProductStartDate = (Long) ownedItem.getAttribute("productStartDate");
	            		Long myProductExpireDate = (Long) ownedItem.getAttribute("productExpireDate");
	            		// With no expire date on the owned item, the switch goes ahead with no
	            		// period check.
	            		if(myProductExpireDate != null)
	            		{
		            		DateTime currentLocalDate = new DateTime();
	            			DateTime expireLocalDate = new DateTime(myProductExpireDate, DateTimeZone.UTC);
	            			// Days from local now to the UTC expiry: with 20 days left the check
	            			// below gives 20 > 15 and the purchase is refused; with 15 or fewer,
	            			// for example 10, a toast shows the expiry date and the purchase goes
	            			// ahead.
	            			int remainDays = DateUtil.daysBetween(currentLocalDate, expireLocalDate);            			
	            			        			
	            			// Check grace period (15 days or less remaining)
	            			if(remainDays > 15)
	            			{            					            			
	            				alert(TAG, getString(R.string.msg_warn_purchase_not_allowed_period));
	            				return;
	            			}
	            			
	            			// The expiry is shown as a local date in the message, only as
	            			// information before the flow starts.
	            			Toast.makeText(getActivity(), getString(R.string.msg_warn_purchase_allowed_period, expireLocalDate.toLocalDate()), Toast.LENGTH_SHORT).show();
	            		}
	            	}            	
	            }
	            
	            // The wait state is entered before launching, and every failure path of the flow
	            // and of the launch resets it.
	            setWaitScreen(true);
	            
	            Log.d(TAG, "Launching purchase flow for SKU = " + item.getSku());
	            String payload = "";
	            
	            try 
	            {
	                // The result comes back through onActivityResult under REQUEST_CODE_PURCHASE
	                // and is delivered to mPurchaseFinishedListener.
	                mGoogleIabHelper.launchPurchaseFlow(getActivity(), item.getSku(), REQUEST_CODE_PURCHASE, mPurchaseFinishedListener, payload);
	            }
	            catch(IabHelper.IabAsyncInProgressException e)
	            {
	            	complain(TAG, "Error launching purchase flow. Another async operation in progress.");
	                setWaitScreen(false);
	            }
	            
	            // The click event is sent even when the launch threw because another async
	            // operation was running.
	            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(SCREEN_NAME)
                    .setAction("onPurchaseClick")
                    .setLabel(item.getSku())
                    .build());
            }
        }
	};

    void setWaitScreen(boolean set) 
    {
    }

    /**
     * Verifies the developer payload of a purchase.
     * The payload is read but not checked; every purchase is accepted.
     */
    boolean verifyDeveloperPayload(Purchase purchase) 
    {
        String payload = purchase.getDeveloperPayload();
        
        return true;
    }
    
	/**
	 * Answers the query started after setup. It fills the adapter from the SKU details, then, for
	 * a signed-in user, handles only the first of the 030, 090 and 365 purchases that exists and
	 * passes verifyDeveloperPayload. That purchase is saved to the server so the expiration check
	 * can run once the server knows it.
	 */
	IabHelper.QueryInventoryFinishedListener mGoogleIabGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Google IAB: Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if(mGoogleIabHelper == null) return;

			// Is it a failure?
			if(result.isFailure()) 
			{
				complain(TAG, "Google IAB: Failed to query inventory: " + result);
			}
			else
			{
				Log.d(TAG, "Google IAB: Query inventory was successful.");

				// These SKU names must match getAvailableSkuList, since only SKUs queried there
				// have details in the inventory; a SKU without details is left out of the list.
				SkuDetails skuPremium030 = inventory.getSkuDetails("sku_google_premium_030");
				SkuDetails skuPremium090 = inventory.getSkuDetails("sku_google_premium_090");
				SkuDetails skuPremium365 = inventory.getSkuDetails("sku_google_premium_365");
				List<Product> products = new ArrayList<Product>();
				if(skuPremium030 != null) products.add(toProduct(skuPremium030));
				if(skuPremium090 != null) products.add(toProduct(skuPremium090));
				if(skuPremium365 != null) products.add(toProduct(skuPremium365));	            
				// The dataset is replaced before the purchase checks below, so getItem by SKU can
				// find the products they mark.
				mAdapter.setDataset(products);
				
				Context context = getActivity().getApplicationContext();
				UserSession userSession = UserSessionManager.getInstance(context).getSession();
				User user = userSession.getUser(context);
				// A signed-out user or a missing user skips all ownership checks, and only the
				// spinner is hidden.
				if(user != null && userSession.isSignedIn())
				{
		            // Check for owned products
		            List<Purchase> myPurchaseList = new ArrayList<Purchase>();
		            List<String> myOrderIdList = new ArrayList<String>();
		            
		            Purchase purchasePremium030 = inventory.getPurchase("sku_google_premium_030");
		            Purchase purchasePremium090 = inventory.getPurchase("sku_google_premium_090");
		            Purchase purchasePremium365 = inventory.getPurchase("sku_google_premium_365");
		            
		            // Only one product purchase is handled at a time.            
		            if(purchasePremium030 != null && verifyDeveloperPayload(purchasePremium030))
		            {
		            	Log.d(TAG, "Google IAB: We have SKU = " + purchasePremium030.getSku());
		            	// State 0 adds the purchase to the lists the expiration check uses and
		            	// marks the list item; any other state clears the owned product from the
		            	// session, but the purchase is still saved to the server.
		            	if(purchasePremium030.getPurchaseState() == 0)
		            	{
		            		myPurchaseList.add(purchasePremium030);
		            		myOrderIdList.add(purchasePremium030.getOrderId());
		            		
		            		Product prodItem = mAdapter.getItem(purchasePremium030.getSku());
		            		if(prodItem != null)
		            		{
		            			prodItem.setAttribute("purchaseState", purchasePremium030.getPurchaseState());
			                	mAdapter.notifyDataSetChanged();
		            		}
		            	}
		            	else
		            	{
		            		userSession.clearOwnedProduct(context);
		            	}
		            	
		            	// This overload builds a fresh Product from the SKU details instead of
		            	// using the adapter's item. Passing false skips the order-id fetch, and
		            	// the lists make the expiration check run once the save answers or fails.
		            	UserPurchase userPurchase = toUserPurchaseObject(userSession.getUser(context), purchasePremium030, skuPremium030);
		            	saveOrUpdatePurchase(userPurchase, false, myOrderIdList, myPurchaseList);
		            }
		            else if(purchasePremium090 != null && verifyDeveloperPayload(purchasePremium090))
		            {
		            	Log.d(TAG, "Google IAB: We have SKU = " + purchasePremium090.getSku());
				       
		            	if(purchasePremium090.getPurchaseState() == 0)
		            	{
		            		myPurchaseList.add(purchasePremium090);
		            		myOrderIdList.add(purchasePremium090.getOrderId());
		            		
		            		Product prodItem = mAdapter.getItem(purchasePremium090.getSku());
		            		if(prodItem != null)
		            		{
		            			prodItem.setAttribute("purchaseState", purchasePremium090.getPurchaseState());
			                	mAdapter.notifyDataSetChanged();
		            		}
		            	}
		            	else
		            	{
		            		userSession.clearOwnedProduct(context);
		            	}
	            	
		            	UserPurchase userPurchase = toUserPurchaseObject(userSession.getUser(context), purchasePremium090, skuPremium090);
		            	saveOrUpdatePurchase(userPurchase, false, myOrderIdList, myPurchaseList);
		            }
		            else if(purchasePremium365 != null && verifyDeveloperPayload(purchasePremium365))
		            {
		            	Log.d(TAG, "Google IAB: We have SKU = " + purchasePremium365.getSku());
				       
		            	if(purchasePremium365.getPurchaseState() == 0)
		            	{
		            		myPurchaseList.add(purchasePremium365);
		            		myOrderIdList.add(purchasePremium365.getOrderId());
		            		
		            		Product prodItem = mAdapter.getItem(purchasePremium365.getSku());
		            		if(prodItem != null)
		            		{
		            			prodItem.setAttribute("purchaseState", purchasePremium365.getPurchaseState());
			                	mAdapter.notifyDataSetChanged();
		            		}
		            	}
		            	else
		            	{
		            		userSession.clearOwnedProduct(context);
						}
			            	
		            	UserPurchase userPurchase = toUserPurchaseObject(userSession.getUser(context), purchasePremium365, skuPremium365);
		            	saveOrUpdatePurchase(userPurchase, false, myOrderIdList, myPurchaseList);
		            }
		            
		            // No purchase in state 0 was found, so the session's owned product is cleared;
		            // an empty list also makes the expiration check do nothing.
		            if(myOrderIdList == null || myOrderIdList.size() == 0)
		            {
		            	userSession.clearOwnedProduct(context);
		            }
		            // else the expiration is checked once the save above has answered (saveOrUpdatePurchase),
		            // so that the server knows the purchase by then
					
				    setWaitScreen(false);
				    Log.d(TAG, "Google IAB: Initial inventory query finished.");
				    mProgressBar.setVisibility(View.GONE);
				}
				else
				{
					mProgressBar.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * A new list on each call, passed to queryInventoryAsync; its names must match those the
	 * inventory listener looks up.
	 */
	private static List<String> getAvailableSkuList()
	{
		List<String> skuList = new ArrayList<String>();
		skuList.add("sku_google_premium_030");
		skuList.add("sku_google_premium_090");
		skuList.add("sku_google_premium_365");
		return skuList;
	}
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		// Called after the expiration check consumes an expired purchase; by then that check has
		// already cleared the session and the item's attributes, so this only logs the outcome and
		// leaves the wait state.
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			Log.d(TAG, "Google IAB: Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if(mGoogleIabHelper == null) return;

			if(result.isSuccess()) 
			{
				Log.d(TAG, "Google IAB: Consumption successful. Provisioning.");
			}
			else 
			{
				complain(TAG, "Google IAB: Error while consuming: " + result);
			}

			setWaitScreen(false);
			Log.d(TAG, "Google IAB: End consumption flow.");
		}
	};
	
	/**
	 * Shows the spinner, creates the helper with the application and the public key, and starts
	 * asynchronous setup; on success the setup callback queries the inventory, whose listener
	 * fills the list.
	 */
	void initGoogleInAppBillingHelper()
	{
		mProgressBar.setVisibility(View.VISIBLE);
        
        // Public key used to verify purchase signatures
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Google IAB: Creating IAB helper.");
        // The helper gets the application rather than the activity.
        mGoogleIabHelper = new IabHelper(getActivity().getApplication(), base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mGoogleIabHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Google IAB: Starting setup."); 
        mGoogleIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            public void onIabSetupFinished(IabResult result) 
            {
            	Log.d(TAG, "Google IAB: Setup finished.");

                if(!result.isSuccess()) 
                {
                    // Oh no, there was a problem.
                    complain(TAG, "Google IAB: Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if(mGoogleIabHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Google IAB: Setup successful. Querying inventory.");
                try 
                {
                    // True asks for SKU details as well as owned purchases; the null argument adds
                    // no subscription SKUs, so only the three in-app SKUs are queried.
                    mGoogleIabHelper.queryInventoryAsync(true, getAvailableSkuList(), null, mGoogleIabGotInventoryListener);
                }
                catch(IabHelper.IabAsyncInProgressException e)
                {
                    complain(TAG, "Google IAB: Error querying inventory. Another async operation in progress.");
                }
            }
        });
	}
	
	/**
	 * Returns null for null details; otherwise copies SKU, type, title, description and the three
	 * price fields into a new Product.
	 */
	private static Product toProduct(SkuDetails skuDetails)
	{
		Product p = null;
		if(skuDetails != null)
		{
			p = new Product();
			p.setSku(skuDetails.getSku());
			p.setType(skuDetails.getType());
			p.setTitle(skuDetails.getTitle());
			p.setDescription(skuDetails.getDescription());
			// Price include formatted currency amount and currency symbol
			p.setPriceText(skuDetails.getPrice());
			// The price in micro-units
			p.setPriceAmountMicros(skuDetails.getPriceAmountMicros());
			// The currency ISO code
			p.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
		}
		return p;
	}
	
	/**
	 * Returns null when there is no user, and saveOrUpdatePurchase then does nothing. The user
	 * must have a user device, whose id is read. The product is built freshly from the SKU details
	 * when they are present.
	 */
	private static UserPurchase toUserPurchaseObject(User user, Purchase purchase, SkuDetails skuDetails)
	{
		UserPurchase up = null;
		if(user != null)
		{
			up = new UserPurchase();
			up.setOrderId(purchase.getOrderId());
			up.setUserId(user.getId());
			up.setUsername(user.getUsername());
			up.setDeviceId(user.getUserDevice().getDeviceId());
			up.setSource("google");	            			
			up.setSku(purchase.getSku());
			up.setPurchaseDate(purchase.getPurchaseTime());            			                
			up.setPurchaseState(purchase.getPurchaseState());
			up.setDeveloperPayload(purchase.getDeveloperPayload());
			up.setPurchaseToken(purchase.getToken());
			up.setAutoRenewing(purchase.isAutoRenewing());            			
			if(skuDetails != null) up.setProduct(toProduct(skuDetails));
		}
		return up;
	}
	
	/**
	 * Same mapping as the SkuDetails overload, but the given Product is attached as it is, so the
	 * record shares that object with the adapter.
	 */
	private static UserPurchase toUserPurchaseObject(User user, Purchase purchase, Product product)
	{
		UserPurchase up = null;
		if(user != null)
		{
			up = new UserPurchase();
			up.setOrderId(purchase.getOrderId());
			up.setUserId(user.getId());
			up.setUsername(user.getUsername());
			up.setDeviceId(user.getUserDevice().getDeviceId());
			up.setSource("google");	            			
			up.setSku(purchase.getSku());
			up.setPurchaseDate(purchase.getPurchaseTime());            			                
			up.setPurchaseState(purchase.getPurchaseState());
			up.setDeveloperPayload(purchase.getDeveloperPayload());
			up.setPurchaseToken(purchase.getToken());
			up.setAutoRenewing(purchase.isAutoRenewing());            			
			if(product != null) up.setProduct(product);
		}
		return up;
	}
	
	/**
	 * Returns null unless the session is signed in, and every caller then skips its request.
	 */
	private static PurchaseSvcApi getPurchaseServiceEndpoint(Context context)
	{
		String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
		UserSession session = UserSessionManager.getInstance(context).getSession();		
		PurchaseSvcApi endPointPurchase = null;
		if(session.isSignedIn()) endPointPurchase = PurchaseSvc.init(context, apiSvcUrl);
		return endPointPurchase;
	}
		
	/**
	 * Sends the purchase to the server when it is non-null and the user is signed in. On any
	 * answer or network failure it runs the expiration check with the given lists, and after a
	 * successful answer with callbackOrderInfo it also fetches the purchase back by order id.
	 */
	private void saveOrUpdatePurchase(final UserPurchase userPurchase, final boolean callbackOrderInfo,
			final List<String> orderIdListToCheck, final List<Purchase> purchaseListToCheck)
	{
		if(userPurchase != null)
		{
			PurchaseSvcApi svc = getPurchaseServiceEndpoint(getActivity().getApplication());
			if(svc != null)
			{
				UserSession userSession = UserSessionManager.getInstance(getActivity().getApplication()).getSession();
				if(userSession.isSignedIn())
				{
					User user = userSession.getUser(getActivity().getApplication());
					Long fUserId = user.getId();
        			String fDeviceId = user.getUserDevice().getDeviceId();
        			Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));
        		        			
        			final Call<String> call = svc.saveOrUpdatePurchase(fUserId, fDeviceId, userPurchase);
        			call.enqueue(new Callback<String>() 
        			{
        				@Override
        				public void onResponse(Response<String> response) 
        				{
        					// Called before the status is examined, so the expiration check runs
        					// even when the server rejected the save.
        					checkPurchasedPremiumPassExpiration(orderIdListToCheck, purchaseListToCheck);
        					if(response.isSuccess()) 
        					{
        						if(callbackOrderInfo)
        						{
        							getPurchaseByOrderId(userPurchase.getOrderId());
        						}
        					}
        					else
        					{
        						int statusCode = response.code();
        						String errorMsg = statusCode + " - " + response.message();
        						try
        						{
        							ResponseBody errorBody = response.errorBody();
        							// The error body is read only for the log; an IOException
        							// while reading it is ignored.
        							String strErrorBody = errorBody.string();
        							Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
        						}
        						catch(IOException e) { }                        
        					}
        				}

        				@Override
        				public void onFailure(Throwable t) 
        				{
        					Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);                       
        					checkPurchasedPremiumPassExpiration(orderIdListToCheck, purchaseListToCheck);
        				}
        			});
				}
			}
		}
	}
	
	/**
	 * Skips null or blank order ids. A successful answer writes the server's state and start and
	 * expire dates onto the matching list item, which the click listener's period check reads.
	 */
	private void getPurchaseByOrderId(final String orderId)
	{
		if(orderId != null && ! orderId.trim().equals(""))
		{
			PurchaseSvcApi svc = getPurchaseServiceEndpoint(getActivity().getApplication());
			if(svc != null)
			{
				UserSession userSession = UserSessionManager.getInstance(getActivity().getApplication()).getSession();
				if(userSession.isSignedIn())
				{
					User user = userSession.getUser(getActivity().getApplication());
					Long fUserId = user.getId();
        			String fDeviceId = user.getUserDevice().getDeviceId();
        			Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));
        		        			
        			final Call<UserPurchase> call = svc.findPurchaseByOrderId(fUserId, fDeviceId, orderId);
        			call.enqueue(new Callback<UserPurchase>() 
        			{
        				@Override
        				public void onResponse(Response<UserPurchase> response) 
        				{
        					if(response.isSuccess()) 
        					{
        						UserPurchase userPurchase = response.body();
        						if(userPurchase != null)
        						{
	        						// An item is matched by the SKU the server returns; if that
	        						// SKU is not in the list, nothing is changed.
	        						Product prodItem = mAdapter.getItem(userPurchase.getSku());
			                        if(prodItem != null)
			                        {
			                        	prodItem.setAttribute("purchaseState", userPurchase.getPurchaseState());
			                        	prodItem.setAttribute("productStartDate", userPurchase.getProductStartDate());
				                        prodItem.setAttribute("productExpireDate", userPurchase.getProductExpireDate());
			                        	mAdapter.notifyDataSetChanged();
			                        }
        						}
        					}
        					else
        					{
        						int statusCode = response.code();
        						String errorMsg = statusCode + " - " + response.message();
        						try
        						{
        							ResponseBody errorBody = response.errorBody();
        							String strErrorBody = errorBody.string();
        							Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
        						}
        						catch(IOException e) { }
        						
        						// The fragment may be detached when the answer arrives, so the
        						// toast is shown only while an activity is present.
        						if(getActivity() != null)
        						{
        							Toast.makeText(getActivity(), "Unable to fetch the purchased information: " + errorMsg, Toast.LENGTH_SHORT).show();
        						}
        					}
        				}

        				@Override
        				public void onFailure(Throwable t) 
        				{
        					Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
        					if(getActivity() != null)
    						{
        						Toast.makeText(getActivity(), "Unable to fetch the purchased information.", Toast.LENGTH_SHORT).show();
    						}
        				}
        			});
				}
			}
		}
	}
	
	/**
	 * Does nothing for a null or empty order id list. Otherwise it asks the server for those
	 * orders and, for each record in state 0, either consumes an expired purchase and clears the
	 * ownership, or records it as owned with its dates.
	 */
	private void checkPurchasedPremiumPassExpiration(final List<String> orderIdList, final List<Purchase> purchaseList)
	{
		if(orderIdList != null && orderIdList.size() != 0)
		{
			PurchaseSvcApi svc = getPurchaseServiceEndpoint(getActivity().getApplication());
			if(svc != null)
			{
				UserSession userSession = UserSessionManager.getInstance(getActivity().getApplication()).getSession();
				if(userSession.isSignedIn())
				{
					User user = userSession.getUser(getActivity().getApplication());
					Long fUserId = user.getId();
        			String fDeviceId = user.getUserDevice().getDeviceId();
        			Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));
        		        			
        			final Call<List<UserPurchase>> call = svc.findPurchaseListByOrderIds(fUserId, fDeviceId, orderIdList);
        			call.enqueue(new Callback<List<UserPurchase>>() 
        			{
        				@Override
        				public void onResponse(Response<List<UserPurchase>> response) 
        				{
        					if(response.isSuccess()) 
        					{
        						List<UserPurchase> userPurchaseList = response.body();
        						for(UserPurchase userPurchase : userPurchaseList)
        						{
        							// Check expiration date
        		            		DateTime currentDate = DateUtil.getUTCDateTime();
        		            		DateTime expireDate = new DateTime(userPurchase.getProductExpireDate(), DateTimeZone.UTC);
        		            		int remainDays = DateUtil.daysBetween(currentDate, expireDate);
        		            		Log.d(TAG, "*** checkExpiration: SKU = " + userPurchase.getSku() + "(orderId = " + userPurchase.getOrderId() + "): currentDate = " + currentDate + ", expireDate = " + expireDate + "--> remainDays = " + remainDays);
        		            		
        		            		// Records whose purchase state is not 0 match neither branch
        		            		// and are left untouched.
        		            		if(remainDays < 0 && userPurchase.getPurchaseState() == 0)
        		            		{
        		            			// It's expired product
        		            			for(Purchase purchase : purchaseList)
        		            			{
        		            				// The server record is matched to the local Purchase
        		            				// by order id, because consuming needs the billing
        		            				// Purchase object.
        		            				if(userPurchase.getOrderId().equals(purchase.getOrderId()))
        		            				{
		        		            			if(purchase != null && verifyDeveloperPayload(purchase))
		        				            	{
		        				            		Log.d(TAG, "Google IAB: We have SKU = " + purchase.getSku() + " Consuming it.");
		        				            		try 
		        				                    {
		        				                        // Consumption is asynchronous and reports to
		        				                        // mConsumeFinishedListener; the session and the list
		        				                        // item below are cleared without waiting for it.
		        				                        mGoogleIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
		        				                    }
		        				                    catch(IabHelper.IabAsyncInProgressException e)
		        				                    {
		        				                        complain(TAG, "Google IAB: Error consuming " + purchase.getSku() + " Another async operation in progress.");
		        				                    }
		        				            	}
		        				            	
		        				            	if(getActivity() != null)
                								{
		        				            		// Clear the owned product from the session
		        				            		UserSession userSession2 = UserSessionManager.getInstance(getActivity().getApplication()).getSession();
		        				            		userSession2.clearOwnedProduct(getActivity().getApplication());
                								}
		        				            	
		        				            	Product prodItem = mAdapter.getItem(userPurchase.getSku());
                			                    if(prodItem != null)
                			                    {
                			                    	// Removing all attributes drops the purchase state
                			                    	// and dates, so the item can be bought again and no
                			                    	// longer counts as owned.
                			                    	prodItem.removeAttributes();
                			                    	mAdapter.notifyDataSetChanged();
                			                    }
        		            					
        		            					// One order id matches at most one local purchase,
        		            					// so the search stops there.
        		            					break;
        		            				}
        		            			}
        		            		}
        		            		else if(remainDays >= 0 && userPurchase.getPurchaseState() == 0)
        		            		{
        		            			// It's known to be purchased
				                        if(getActivity() != null)
        								{
				                        	// Record the owned product in the session
				                        	UserSession userSession2 = UserSessionManager.getInstance(getActivity().getApplication()).getSession();
				                        	// Records the SKU as owned with the value 1, as the
				                        	// purchase-finished listener does for a new purchase.
				                        	userSession2.saveOwnedProduct(getActivity().getApplication(), userPurchase.getSku(), 1);
        								}
				                        
        		            			Product prodItem = mAdapter.getItem(userPurchase.getSku());
			                            if(prodItem != null)
			                            {
			                            	Log.d(TAG, "*** Update owned product list item: SKU = " + userPurchase.getSku());
			                            	// These attributes let the click listener block a
			                            	// repeat purchase and apply the 15-day period check to
			                            	// a switch.
			                            	prodItem.setAttribute("purchaseState", userPurchase.getPurchaseState());
			                            	prodItem.setAttribute("productStartDate", userPurchase.getProductStartDate());
				                            prodItem.setAttribute("productExpireDate", userPurchase.getProductExpireDate());
			                            	mAdapter.notifyDataSetChanged();
			                            }
        		            		}
        						}
        					}
        					else
        					{
        						int statusCode = response.code();
        						String errorMsg = statusCode + " - " + response.message();
        						try
        						{
        							ResponseBody errorBody = response.errorBody();
        							String strErrorBody = errorBody.string();
        							Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
        						}
        						catch(IOException e) { }
        						
        						if(getActivity() != null)
        						{
        							Toast.makeText(getActivity(), "Unable to fetch the purchased information: " + errorMsg, Toast.LENGTH_SHORT).show();
        						}
        					}
        				}

        				@Override
        				public void onFailure(Throwable t) 
        				{
        					Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
        					if(getActivity() != null)
    						{
        						Toast.makeText(getActivity(), "Unable to fetch the purchased information.", Toast.LENGTH_SHORT).show();
    						}
        				}
        			});
				}
			}
		}
	}
}
