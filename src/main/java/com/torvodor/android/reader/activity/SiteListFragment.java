/*
 * Shows a paged list of sites for one category, with a banner pager as the list header, and lets
 * the user subscribe to or unsubscribe from each site. onCreateView wraps a SiteListAdapter in an
 * EndlessRecyclerViewAdapter. A category from the arguments or from changeCategory clears the list
 * and restarts appending. The endless adapter then calls onLoadMoreRequested, and
 * loadList(Category) fetches PAGE_LIMIT sites from the current offset. Subscription switches check
 * the network and the sign-in state, send the user to AuthActivity when needed and resume in
 * onActivityResult, then call subscribeSiteChannel. mCategory and mIsPullToRefresh are shared
 * between refresh, paging and the network callbacks.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.CallableTask;
import com.torvodor.android.lib.util.TaskCallback;
import com.torvodor.android.lib.widget.SpaceDividerItemDecoration;
import com.torvodor.android.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.SiteListAdapter;
import com.torvodor.android.reader.endpoint.SiteSvc;
import com.torvodor.android.reader.endpoint.SiteSvcApi;
import com.torvodor.android.reader.endpoint.UserChannelSvc;
import com.torvodor.android.reader.endpoint.UserChannelSvcApi;
import com.torvodor.android.reader.model.Banner;
import com.torvodor.android.reader.model.Category;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.model.UserChannel;
import com.torvodor.android.reader.view.BannerControlUtil;
import com.torvodor.android.reader.view.HeaderPagerView;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for list of sites
 */
public class SiteListFragment extends BaseFragment implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener, HeaderPagerView.OnHeaderPageListener {
    private static final String TAG = SiteListFragment.class.getSimpleName();
    public static final String SCREEN_NAME = "SiteList";

    /**
     * Number of sites asked for per request. In loadList's callback a page shorter than this is
     * taken as the end of the list.
     */
    private static final int PAGE_LIMIT = 20;

    /**
     * Request code for AuthActivity. onActivityResult only acts on results that carry this code.
     */
    public static final int REQUEST_CODE_SIGN_IN = 20;

    public static final String ARG_IMAGE_RES = "image_source";
    /**
     * Argument key for a Serializable Category. onCreateView reads it and starts the first load
     * when it is present.
     */
    public static final String ARG_CATEGORY = "category";

    /**
     * Category whose sites are shown. While it is null, onLoadMoreRequested turns appending off
     * instead of fetching. changeCategory sets it, and each successful page sets it again.
     */
    private Category mCategory = null;
    private ProgressBar mProgressBar;

    private RecyclerView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SiteListAdapter mAdapter;
    private EndlessRecyclerViewAdapter mEndlessAdapter;
    /**
     * True while a swipe refresh drives the load, so loadList hides the endless adapter's pending
     * row behind the swipe spinner. Both network callbacks clear it.
     */
    private boolean mIsPullToRefresh;

    /**
     * Builds a site API client for the secured service URL. A signed-in session uses the init
     * overload with true, a signed-out one the two-argument form.
     */
    private static SiteSvcApi getSiteServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            return SiteSvc.init(context, apiSvcUrl, true);
        } else {
            return SiteSvc.init(context, apiSvcUrl);
        }
    }

    /**
     * Returns a channel client only for a signed-in session, otherwise null. subscribeSiteChannel
     * sends nothing when it gets null.
     */
    private static UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            return UserChannelSvc.init(context, apiSvcUrl);
        }

        return null;
    }

    /**
     * Header and footer rows are switched on here, which is why loadList subtracts 2 from
     * getItemCount for its offset. onDataReady(false) stops the endless adapter from asking for
     * data before a category exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_site_list, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Keeps the progress bar drawn above the list and swipe layout that share its parent.
        mProgressBar.bringToFront();

        // RecyclerView
        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);
        mSwipeRefreshLayout.setRefreshing(false);

        mListView = (RecyclerView)rootView.findViewById(R.id.listView);
        mListView.addItemDecoration(new SpaceDividerItemDecoration(20));

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        mListView.setHasFixedSize(true);

        // use a linear layout manager (you can change to GridLayoutManager, StaggeredGridLayoutManager as well)
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mListView.setLayoutManager(layoutManager);

        mAdapter = new SiteListAdapter(getActivity().getApplicationContext());
        mEndlessAdapter =
                new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(), mAdapter, this,
                        R.layout.item_loading, true);
        mListView.setAdapter(mEndlessAdapter);
        mAdapter.setOnItemClickListener(mItemClickListener);
        mAdapter.setOnHeaderPageListener(this);
        mAdapter.setHeader(true);
        mAdapter.setFooter(true);
        // Appending stays off until changeCategory or a refresh calls loadList, which restarts it.
        mEndlessAdapter.onDataReady(false);

        // Prevent Item Selection By Default
        mListView.setFocusable(false);

        // Reset before reading the arguments, so a view created without a category argument shows
        // no list.
        mCategory = null;

        Bundle args = this.getArguments();
        if (args != null) {
            // The key's presence is checked before the value is cast to Category.
            if (args.get(ARG_CATEGORY) != null) {
                mCategory = (Category) args.getSerializable(ARG_CATEGORY);
            } else {
                mCategory = null;
            }

            if (mCategory != null) {
                changeCategory(mCategory);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The category must be non-null, because its image URL is read for the header. That URL is the
     * fallback header image when no banner applies.
     */
    public void changeCategory(Category category) {
        mCategory = category;
        loadList();
        changeHeaderView(category.getImageResourceUrl());
    }

    /**
     * Reads mCategory for the code, so mCategory must already be set, as changeCategory does
     * first.
     */
    private void changeHeaderView(String imageUrl) {
        loadHeader(mCategory.getCode(), imageUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "*** onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "*** onResume()");

        // Reports the screen view on each resume, including a return from WebViewActivity or
        // AuthActivity.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "*** onPause()");

        // Hides the progress bar so it is not still showing when the fragment comes back.
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Without a category there is nothing to fetch, so appending, the swipe spinner and the pull
     * flag are all reset. This ends the request loop instead of leaving a pending row spinning.
     */
    @Override
    public void onLoadMoreRequested() {
        if (mCategory == null) {
            mEndlessAdapter.onDataReady(false);
            mSwipeRefreshLayout.setRefreshing(false);
            mIsPullToRefresh = false;
            return;
        }
        loadList(mCategory);
    }


    /////////////////////////////////////////////////////////////////////////
    //  Methods
    /////////////////////////////////////////////////////////////////////////
    private SwipeRefreshLayout.OnRefreshListener mSwipeOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Sets the flag before loading so the pending row stays hidden while the swipe spinner
        // already shows progress.
        @Override
        public void onRefresh() {
            mIsPullToRefresh = true;
            loadList();
        }
    };

    /**
     * Clears the loaded sites and restarts the endless adapter's appending. Swipe refresh, the
     * retry dialog and a first sign-in with a subscription all reload this way.
     */
    public void loadList() {
        Log.d(TAG, "********************** loadList");

        mAdapter.clearAll();
        mEndlessAdapter.restartAppending();
    }

    /**
     * Fetches one page of sites for the category and appends it. It returns silently when detached
     * from its activity or when no service client is available.
     */
    public void loadList(final Category category) {

        if (getActivity() == null) {
            return;
        }
        
        SiteSvcApi svc = getSiteServiceEndpoint(getActivity().getApplicationContext());
        if (svc == null) {
            return;
        }

        // Show/hide progress bar
        if (mIsPullToRefresh) {
            // During a swipe refresh the swipe spinner already shows progress, so the pending row
            // is hidden.
            mEndlessAdapter.setPendingViewVisibility(View.INVISIBLE);
        } else {
            mEndlessAdapter.setPendingViewVisibility(View.VISIBLE);
        }

        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;

        // The user and device ids go to the server only when signed in with a stored user.
        // Otherwise both stay null.
        if (userSession.isSignedIn()) {
            User user = userSession.getUser(getActivity().getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }

        final Long fUserId = userId;
        final String fDeviceId = deviceId;
        final String fCountry = AndroidUtil.getUserCountry();
        final String fLanguage = AndroidUtil.getUserLanguage(getActivity().getApplicationContext());
        final Long fCategoryId = category.getId();

        Log.d(TAG, "*** userId = " + fUserId + ", deviceId = " + fDeviceId + ", category: id = " + category.getId() + ", code = " + category.getCode() );

        int offset = 0;
        // getItemCount counts the header and footer rows switched on in onCreateView. For example,
        // 22 items after one full page gives offset 20, so the next request starts at the 21st
        // site.
        offset = mAdapter.getItemCount() - 2; // exclude header and footer

        Log.d(TAG, "*** onLoadMoreRequested: before offset = " + offset);

        Call<List<Site>> call = null;

        // Category id 0 asks for the whole site list. Any other id goes through findByCategoryId
        // with the same paging values.
        if (fCategoryId.longValue() == 0) {
            call = svc.getSiteList(fUserId, fDeviceId, fCountry, fLanguage, PAGE_LIMIT, offset);
        } else {
            call = svc.findByCategoryId(fUserId, fDeviceId, fCountry, fLanguage, fCategoryId, PAGE_LIMIT, offset);
        }

        if (call != null) {
            call.enqueue(new Callback<List<Site>>() {
                @Override
                public void onResponse(Response<List<Site>> response) {
                    if (response.isSuccess()) {
                        List<Site> sites = response.body();
                        // If the fragment has left its activity, the page is dropped and the
                        // adapter is not touched.
                        if (getActivity() == null) return;
                        mAdapter.addItemList(sites);
                        int itemCount = mAdapter.getItemCount();

                        // A full page of 20 leaves appending on, so further scrolling requests
                        // offset 20. A page of 7 is taken as the last one and turns appending off.
                        Log.d(TAG, "*** onLoadMoreRequested: result size = " + sites.size() + ", after item count = " + itemCount);

                        // logic to handle loaded items here
                        if (sites.size() < PAGE_LIMIT) {
                            // change adapter's pending state
                            mEndlessAdapter.onDataReady(false);
                        } else {
                            // just change adapter's pending state to true
                            mEndlessAdapter.onDataReady(true);
                        }

                        mSwipeRefreshLayout.setRefreshing(false);
                        // The category is stored only after a successful page.
                        mCategory = category;
                    } else {
                        // The status code and message feed both the log line and showRetryDialog.
                        // A failure to read the error body leaves it null.
                        int statusCode = response.code();
                        // handle request errors depending on status code
                        String errorMsg = statusCode + " - " + response.message();
                        String strErrorBody = null;
                        try {
                            ResponseBody errorBody = response.errorBody();
                            strErrorBody = errorBody.string();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
                        } catch (IOException e) {

                        }

                        // When showRetryDialog returns true, the callback ends here. The retry
                        // dialog callbacks below then handle the reload or the spinner.
                        if (showRetryDialog(statusCode, response.message(), strErrorBody,
                                "loadList", category)) {
                            return;
                        }

                        mSwipeRefreshLayout.setRefreshing(false);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Unable to fetch the site list.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Cleared after either branch, so the next plain paging request shows the
                    // pending row again.
                    mIsPullToRefresh = false;
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    // Network failures take the same retry path as HTTP errors and return early
                    // when showRetryDialog returns true.
                    if (showRetryDialog(t, "loadList", category)) {
                        return;
                    }

                    // Appending is turned off only when no site has loaded at all. A list that
                    // already has items keeps its endless state.
                    int itemCount = mAdapter.getBasicItemCount();
                    if (itemCount == 0) {
                        // end of list
                        mEndlessAdapter.onDataReady(false);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the site list.", Toast.LENGTH_SHORT).show();
                    }

                    mIsPullToRefresh = false;
                }
            });
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////
    //  Item Click Listener
    /////////////////////////////////////////////////////////////////////////////////////
    SiteListAdapter.OnItemClickListener mItemClickListener = new SiteListAdapter.OnItemClickListener() {

        // Opens WebViewActivity with the site and its language, then sends an analytics event
        // labelled with the site URL. A null site or a detached fragment does nothing.
        @Override
        public void onItemClick(View view, int position) {
            Site site = mAdapter.getItem(position);
            if (site == null || getActivity() == null) return;

            Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
            intent.putExtra("pageLanguage", site.getLanguage());
            intent.putExtra("site", site);
            startActivity(intent);

            String language = AndroidUtil.getUserLanguage(getActivity().getApplicationContext());
            String country = AndroidUtil.getUserCountry();
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(SCREEN_NAME)
                    .setAction("onItemClick")
                    .setLabel(site.getUrl())
                    .build());

        }

        // Unchecking asks for confirmation first. Checking while offline shows a retry dialog:
        // type "save" when signed in, "login" otherwise. Checking while signed out opens
        // AuthActivity. Otherwise it subscribes at once. A detached fragment causes a
        // NullPointerException, which is caught and only logged.
        @Override
        public void onSubscriptionButtonClick(View view, int position, boolean checked) {
            Log.d(TAG, "*** subscription item position = " + position + ", checked = " + checked);
            final Site site = mAdapter.getItem(position);

            if (!checked) {
                // Show dialog for 'unsubscribe'
                showUnsubscribeConfirmDialog(site);
            } else {

                // Check current session state
                try {
                    UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

                    // Check network
                    if (!AndroidUtil.isNetworkOnline(getActivity().getApplicationContext())) {

                        if (userSession.isSignedIn()) {
                            // Show retry dialog for network-error when saving
                            showSubscribeRetryDialog("save", position, site, checked);
                        } else {
                            // Show retry dialog for network-error when joining
                            showSubscribeRetryDialog("login", position, site, checked);
                        }

                        return;
                    }

                    // If not sign in, redirect to AuthActivity
                    if (userSession == null || !userSession.isSignedIn()) {
                        // Should sign in to proceed
                        Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                        intent.putExtra("position", position);
                        // The position travels in the intent so onActivityResult can find the same
                        // site after sign-in.
                        getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);

                        return;
                    }

                    // Subscribe on background
                    subscribeSiteChannel(site, checked, false);
                } catch (NullPointerException ne) {
                    Log.e(TAG, ne.getMessage(), ne);
                }


            }
        }

        // Opens WebViewActivity with no site extra and a fixed "en" language, then sends a
        // search-click event.
        @Override
        public void onSearchButtonClick(View view, int position) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("pageLanguage", "en"); // do not need language code
            startActivity(intent);

            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(SCREEN_NAME)
                    .setAction("onSearchClick")
                    .build());
        }
    };

    /**
     * Sends a subscribe request with a UserChannel body, or an unsubscribe request with user,
     * device and channel ids. The channel id is the site id. On success the site's flag matches
     * the request and a channel-update broadcast goes out in both directions. On an HTTP error or
     * a failure the flag is set to the opposite of the request, which turns the switch back.
     * Without a stored user or a channel client, nothing is sent.
     */
    private void subscribeSiteChannel(final Site site, final boolean subscribe, final boolean isFirstSignIn) {
        UserChannelSvcApi svc = getSubscriptionServiceEndpoint(getActivity().getApplicationContext());
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        if (user != null) {
            long userId = user.getId();
            String deviceId = user.getUserDevice().getDeviceId();
            final long channelId = site.getId();

            UserChannel userChannel = new UserChannel();
            userChannel.setUserId(userId);
            userChannel.setChannelId(channelId);
            userChannel.setChannelType(1);
            userChannel.setUsername(user.getUsername());

            // Save
            if (svc != null) {

                Call<String> call = null;
                if (subscribe) {
                    call = svc.subscribeChannel(userId, userChannel);
                } else {
                    call = svc.unsubscribeChannel(userId, deviceId, channelId);
                }

                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        if (response.isSuccess()) {
                            String s = response.body();
                            if (subscribe) {
                                site.setUserSubscribed(true);
                                mAdapter.notifyDataSetChanged();

                                // loadList(Category) sends user and device ids only when signed
                                // in, so after the first sign-in the list is fetched again with
                                // them.
                                if (isFirstSignIn) {
                                    // Reload the list
                                    loadList();
                                }

                                // Notify Channel Update
                                Intent intent = new Intent("com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_SITE");
                                if (getActivity() != null) {
                                    getActivity().sendBroadcast(intent);
                                }

                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.msg_success_subscribe, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                site.setUserSubscribed(false);
                                mAdapter.notifyDataSetChanged();

                                // Notify Channel Update
                                Intent intent = new Intent("com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_SITE");
                                if (getActivity() != null) {
                                    getActivity().sendBroadcast(intent);
                                }

                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                                }
                            }

                        } else {
                            // The error body is read only for the log. An IOException while
                            // reading leaves it empty.
                            int resCode = response.code();
                            // handle request errors depending on status code
                            String errorMsg = resCode + " - " + response.message();
                            String errorBody = "";
                            try {
                                errorBody = response.errorBody().string();
                            } catch (IOException e) {

                            }
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody );

                            // Setting the flag opposite to the request undoes the switch the user
                            // just toggled. The notify call below redraws it.
                            if (subscribe) {
                                site.setUserSubscribed(false);

                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                site.setUserSubscribed(true);

                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        if (subscribe) {
                            site.setUserSubscribed(false);

                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            site.setUserSubscribed(true);

                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Only sign-in results are handled. Backing out of sign-in returns no data and just redraws
     * the switches. With data, a missing position becomes -1, and a null site ends the handling.
     * Result code 100 reverses the site's current subscription state with isFirstSignIn true. Any
     * other code clears the site's flag and redraws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == REQUEST_CODE_SIGN_IN && data == null) {
            // Back on the sign-in screen gives no data: each switch shows its site's state again.
            mAdapter.notifyDataSetChanged();
        }
        if (requestCode == REQUEST_CODE_SIGN_IN && data != null) {
            int position = data.getIntExtra("position", -1);
            Log.d(TAG, "*** onActivityResult: position = " + position);
            Site site = mAdapter.getItem(position);

            if (site == null) return;

            switch (resultCode) {
                case 100:

                    if (site.isUserSubscribed()) {
                        // Unsubscribe
                        subscribeSiteChannel(site, false, true);
                    } else {
                        // Subscribe
                        subscribeSiteChannel(site, true, true);
                    }

                    break;
                default:
                    site.setUserSubscribed(false);
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Cancel sets the flag opposite to the request without a redraw. Retry while online either
     * saves the subscription ("save") or opens AuthActivity ("login"). Retry while still offline
     * opens this dialog again, so it repeats until the network is back or the user cancels.
     */
    private void showSubscribeRetryDialog(final String retryType, final int position, final Site site, final boolean checked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_retry)
                .setMessage(R.string.dialog_message_connection_refused_retry);


        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (checked) {
                    site.setUserSubscribed(false);
                } else {
                    site.setUserSubscribed(true);
                }
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (AndroidUtil.isNetworkOnline(getActivity())) {
                    // Retry

                    if (retryType.equalsIgnoreCase("save")) {
                        subscribeSiteChannel(site, checked, false);
                    } else if (retryType.equalsIgnoreCase("login")) {
                        // Should sign in to proceed
                        Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                        intent.putExtra("position", position);
                        getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                    }

                } else {
                    showSubscribeRetryDialog(retryType, position, site, checked);
                }

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancel marks the site subscribed again and redraws the switch. OK sends the unsubscribe
     * request with isFirstSignIn false.
     */
    private void showUnsubscribeConfirmDialog(final Site site) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_message_confirm_unsubscribe);

        // Add the buttons
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                site.setUserSubscribed(true);
                mAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                subscribeSiteChannel(site, false, false);
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /////////////////////////////////////////////////////////////////////////
    //  Retry Dialog Callbacks
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onRetryDialogPositiveClick(String task, final Serializable... param) {
        // Callback for retry button click
        if (task.equalsIgnoreCase("loadList")) {
            // Fire retry for the load list
            loadList();
        }
    }

    /**
     * For a failed "loadList", cancel stops the swipe spinner before checking whether any site has
     * loaded.
     */
    @Override
    public void onRetryDialogNegativeClick(String task, final Serializable... param) {
        // Callback for cancel button click
        if (task.equalsIgnoreCase("loadList")) {
            mSwipeRefreshLayout.setRefreshing(false);
            // getBasicItemCount excludes the header and footer rows, so this count is zero only
            // if no site has loaded.
            int itemCount = mAdapter.getBasicItemCount();
            if (itemCount == 0) {
                // end of list
                mEndlessAdapter.onDataReady(false);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //  Header View
    ///////////////////////////////////////////////////////////////////////////////////////

    private void loadHeader(final String categoryId, final String defaultImageUrl) {
        // The banner URL comes from the "conf" shared preferences under "banner". A missing or
        // blank URL shows the category's default image header at once.
        String bannerUrl = AndroidUtil.getSharedPreferenceString(getActivity().getApplicationContext(), "conf", "banner", null);
        Log.d(TAG, "*** bannerUrl = " + bannerUrl);

        if (bannerUrl == null || bannerUrl.trim().equals("")) {
            // Display the default header view
            mAdapter.setPagerHeader(defaultImageUrl);
            return;
        }

        final String url = bannerUrl;

        // Fetch the banner
        CallableTask.invoke(
            new Callable<List<Banner>>() {
                @Override
                public List<Banner> call() throws Exception {
                    try {
                        // TypeToken keeps the generic List<Banner> type that erasure would lose,
                        // so Gson builds Banner objects instead of plain maps.
                        Type type = new TypeToken<List<Banner>>() {}.getType();
                        List<Banner> banners = new Gson().fromJson(AndroidUtil.readUrl(url), type);
                        return banners;
                    } catch (IOException e) {
                        // A read error is rethrown, so CallableTask's error callback shows the
                        // default header.
                        throw e;
                    }
                }
            },
            new TaskCallback<List<Banner>>() {
                @Override
                public void success(List<Banner> result) {
                    displayHeader(categoryId, result, defaultImageUrl);
                }

                @Override
                public void error(Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    mAdapter.setPagerHeader(defaultImageUrl);
                }
            });
    }

    /**
     * Keeps only the banners BannerControlUtil allows for the category. selectedPosition indexes
     * the filtered list, not the input list. For example, with banners A, B and C, where B is
     * unavailable and C is selected, the list is [A, C] and the position is 1. If several banners
     * are selected, the last one wins. An empty result, a null list or any exception falls back to
     * the default image.
     */
    private void displayHeader(final String categoryId, List<Banner> pages, final String defaultImageUrl) {
        try {
            // Filter banners
            List<Banner> availableBanners = new ArrayList<Banner>();
            int position = 0;
            int selectedPosition = 0;
            for (Banner page : pages) {
                // While detached from the activity, each banner is skipped, so the default header
                // is shown.
                if (getActivity() != null
                        && BannerControlUtil.available(getActivity().getApplicationContext(), categoryId, page)) {
                    availableBanners.add(page);

                    Log.d(TAG, "displayHeader: page id = " + page.getId() + ", name = " + page.getName());

                    if (BannerControlUtil.isSelectedPage(categoryId, page)) {
                        selectedPosition = position;
                    }

                    position++;
                }
            }

            if (availableBanners.size() > 0) {
                mAdapter.setPagerHeader(availableBanners, selectedPosition);
            } else {
                // Show the default header view
                mAdapter.setPagerHeader(defaultImageUrl);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            mAdapter.setPagerHeader(defaultImageUrl);
        }
    }

    /**
     * Page changes in the header need no action here.
     */
    @Override
    public void onHeaderPageSelected(int position) {
        // Nothing
    }

    /**
     * Only the action's "type" entry is read. A click triggers nothing else.
     */
    @Override
    public void onHeaderPageClicked(int position, Map<String, Object> action) {
        String type = (String) action.get("type");
    }
}
