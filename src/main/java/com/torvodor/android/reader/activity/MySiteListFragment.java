/*
 * Shows the signed-in user's subscribed sites in a three-column grid and lets the user open,
 * unsubscribe from or drag-reorder them. The list is fetched asynchronously through the Retrofit
 * service from getServiceEndpoint, and each user action that changes the list (unsubscribe,
 * reorder) is sent as its own enqueued call. The host activity receives item events through
 * MySiteListCallbacks, which is held weakly in mCallbackRef; setCallbackContainer fills that
 * reference and onDetach clears it. onCreateView builds the adapter, touch helper and progress bar
 * and then starts loadList, so those views exist before any network callback touches them. Clicks,
 * unsubscribe requests and screen views are also reported to the analytics tracker under
 * SCREEN_NAME.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.helper.OnStartDragListener;
import com.torvodor.android.lib.widget.helper.SimpleItemTouchHelperCallback;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.MySiteListAdapter;
import com.torvodor.android.reader.endpoint.UserChannelSvc;
import com.torvodor.android.reader.endpoint.UserChannelSvcApi;
import com.torvodor.android.reader.model.Site;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnStartDragListener so a view holder can hand itself to onStartDrag, which starts a
 * drag on the ItemTouchHelper built in onCreateView.
 */
public class MySiteListFragment extends BaseFragment implements
        OnStartDragListener {

    private static final String TAG = MySiteListFragment.class.getSimpleName();
    /**
     * Used both as the tracker's screen name in onResume and as the event category of every
     * analytics event sent from this fragment.
     */
    private static final String SCREEN_NAME = "MySiteList";


    /**
     * The host is told about a tap or an Open choice, about a removal only after the server
     * confirms the unsubscribe, and about a drag-reorder.
     */
    public interface MySiteListCallbacks {
        void onMySiteItemClick(Site item, int position);
        void onMySiteItemRemove(Site item, int position);
        void onMySiteItemMove(int fromPosition, int toPosition);
    }
    /**
     * A weak reference, so the fragment does not keep the host alive. It is null until
     * setCallbackContainer runs and is set to null again in onDetach.
     */
    private WeakReference<MySiteListCallbacks> mCallbackRef;
    public void setCallbackContainer(Object callbackContainer) {
        try {
            // The cast throws here when the object does not implement MySiteListCallbacks; the
            // catch rethrows with the object's string in the message. The catch is reached only on
            // a failed cast, so callbackContainer is never null there.
            mCallbackRef = new WeakReference<MySiteListCallbacks>( (MySiteListCallbacks)callbackContainer );
            // Reattaches the listener when the adapter already exists, that is when this is called
            // after onCreateView; before that, onCreateView attaches it itself.
            if (mAdapter != null && mItemClickListener != null) {
                mAdapter.setOnItemClickListener(mItemClickListener);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(callbackContainer.toString() + " must implement MySiteListCallbacks");
        }
    }


    /* Member variables */
    MySiteListAdapter.OnItemClickListener mItemClickListener = new MySiteListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The adapter position is looked up here and passed unchanged to the host, so the host
            // sees the same index the grid used.
            Site site = mAdapter.getItem(position);
            mCallbackRef.get().onMySiteItemClick(site, position);

            // Two events are sent per tap: one with the plain action, and one whose action carries
            // the locale, for example "onItemClick.en-US", so the same site URL can be counted per
            // language and country.
            String userLanguage = AndroidUtil.getUserLanguage(getActivity().getApplication());
            String userCountry = AndroidUtil.getUserCountry();
            getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(SCREEN_NAME)
                            .setAction("onItemClick")
                            .setLabel(site.getUrl())
                            .build()
            );
            getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(SCREEN_NAME)
                            .setAction("onItemClick." + userLanguage+"-"+userCountry)
                            .setLabel(site.getUrl())
                            .build()
            );
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            showPopupMenu(view, position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Sends the adapter's whole ordered ID list to the server rather than just the two
            // moved positions; only the host callback gets the from/to pair.
            List<Long> orderedIDList = mAdapter.getOrderedItemIDList();
            reorderSiteChannels(orderedIDList);
            mCallbackRef.get().onMySiteItemMove(fromPosition, toPosition);
        }
    };

    /**
     * The position is captured with the site so the Open choice can report it to the host.
     */
    private void showPopupMenu(View view, final int position) {
        final Site site = mAdapter.getItem(position);

        //creating a popup menu
        PopupMenu popup = new PopupMenu(getActivity(), view);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.popup_menu_list_item_site, popup.getMenu());
        //listed sites are already subscribed, so offer unsubscribe
        popup.getMenu().findItem(R.id.action_subscribe).setTitle(R.string.action_unsubscribe);
        // Returning true consumes the menu choice; the default branch returns false for any other
        // item.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.action_open:
                    // Open behaves like a tap on the tile, but no analytics event is sent for it.
                    MySiteListFragment.this.mCallbackRef.get().onMySiteItemClick(site, position);
                    return true;
                case R.id.action_subscribe:
                    // This only opens the confirmation dialog. The event below is sent whether or
                    // not the user then confirms.
                    MySiteListFragment.this.showUnsubscribeConfirmDialog(site, position);

                    getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("unsubscribeChannel")
                                    .setLabel(site.getUrl())
                                    .build()
                    );

                    return true;
                default:
                    return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Only the OK button goes on to the server call. Cancel closes the dialog and changes nothing.
     */
    private void showUnsubscribeConfirmDialog(final Site site, final int position) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.dialog_message_confirm_delete);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The position is passed along, but the response handler finds the site again by
                // ID rather than trusting this index.
                unsubscribeSiteChannel(site, position);
            }
        });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * These views and the adapter are created in onCreateView, and loadList and the network
     * callbacks use them.
     */
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private MySiteListAdapter mAdapter;
    private ProgressBar mProgressBar;

    /* UserAPI endpoint */
    private static UserChannelSvcApi getServiceEndpoint(Context context) {
        // The service is built only for a signed-in session and is null otherwise; every caller
        // returns early when it gets null.
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        UserChannelSvcApi service = (session.isSignedIn()) ?
                UserChannelSvc.init(context, apiSvcUrl) : null;
        return service;
    }


    /**
     * Android re-creates fragments through this no-argument constructor, so any state has to come
     * from arguments or lifecycle methods.
     */
    public MySiteListFragment() {
        // Required empty public constructor
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "*** onAttach()");

        getArguments();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is cleared on detach. Any network callback that finishes after this must
        // check mCallbackRef for null before calling it.
        MySiteListCallbacks callbackContainer = mCallbackRef.get();
        // From here on mCallbackRef itself is null, not just its referent, so code that runs later
        // has to test the field before calling get().
        mCallbackRef = null;
    }

    /**
     * Created in onCreateView and used by onStartDrag to begin dragging a held tile.
     */
    private ItemTouchHelper mItemTouchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

        View layout = inflater.inflate(R.layout.fragment_my_site_list, container, false);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        // Keeps the progress bar drawn above the RecyclerView that shares its layout.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // use a grid layout manager
        mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager );

        // specify an adapter
        mAdapter = new MySiteListAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        // Set here because setCallbackContainer can attach the listener only once mAdapter exists.
        mAdapter.setOnItemClickListener(mItemClickListener);

        // The touch helper callback wraps the adapter, so drag moves are carried out through the
        // adapter and reach onItemMove through the click listener.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Load site list
        loadList();

        return layout;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the screen name and sends a screen-view hit on every resume, not just on the first
        // display.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Public so the host can refresh the list. It returns at once when the fragment has no
     * activity, because each step below needs a context.
     */
    public void loadList() {
        if (getActivity() == null) { return; }

        // check signin status
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        // A signed-out user gets an empty grid and a hidden progress bar, and no request is made.
        if (!userSession.isSignedIn()) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
            mAdapter.clearAll();
            mProgressBar.setVisibility(View.GONE);
            return;
        }


        // show progress bar
        mProgressBar.setVisibility(View.VISIBLE);

        // use retrofit to load remote item
        UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());
        User user = userSession.getUser(getActivity().getApplicationContext());
        // Without a user or a service there is nothing to request, so the bar is hidden and the
        // method stops.
        if (user == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        if (svc == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        Call<List<Site>> call = svc.getSiteChannelList(userId, deviceId);
        // The call runs asynchronously; the fragment may be detached by the time a response
        // arrives, hence the activity checks inside the callback.
        call.enqueue(new Callback<List<Site>>() {
            @Override
            public void onResponse(Response<List<Site>> response) {
                if (response.isSuccess()) {
                    // When there is no activity the result is dropped and the adapter is left
                    // untouched.
                    if (getActivity() != null) {
                        final List<Site> sites = response.body();

                        // set the list and hide progress bar
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setDataset(sites);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // For a non-2xx reply the log line reads like "404 - Not Found: " followed by
                    // the error body. Failing to read that body is ignored, so the toast is still
                    // shown.
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    try {
                        okhttp3.ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                    } catch (IOException ignore) {}
                    mProgressBar.setVisibility(View.GONE);

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the site list.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                mProgressBar.setVisibility(View.GONE);
                // When showRetryDialog returns false, a toast is shown instead. The task name
                // "loadList" is the one onRetryDialogPositiveClick matches to run the load again.
                if (!showRetryDialog(t, "loadList")) {
                    // show the error message
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the site list.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void unsubscribeSiteChannel(final Site site, final int position) {
        // use retrofit to call the remote service
        UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        long channelId = site.getId();
        // The service check comes after the user lookup, so the user and device ID are read even
        // when no call is made.
        if (svc == null) { return; }
        Call<String> call = svc.unsubscribeChannel(userId, deviceId, channelId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String s = response.body();

                    // remove from set and refresh list
                    int currentPosition = indexOfSite(site);
                    if (currentPosition >= 0) {
                        mAdapter.remove(currentPosition);
                        mAdapter.notifyDataSetChanged();
                        if (mCallbackRef != null && mCallbackRef.get() != null) {
                            // The host receives the index the site had at removal time, which can
                            // differ from the position the menu was opened at.
                            mCallbackRef.get().onMySiteItemRemove(site, currentPosition);
                        }
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    try {
                        okhttp3.ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                    } catch (IOException ignore) {}

                    // show the error message
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // show the error message
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Linear search by site ID that returns the first match, or -1 when the adapter is empty or
     * holds no site with that ID.
     */
    private int indexOfSite(Site site) {
        long id = site.getId();
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (mAdapter.getItem(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private void reorderSiteChannels(List<Long> orderedChannelIdList) {
        Log.d(TAG, "*** reorderChannels: " + orderedChannelIdList);
        // use retrofit to call the remote service
        UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        if (svc == null) { return; }
        // The "site" argument tells the service which kind of channel list the ordered IDs belong
        // to.
        Call<String> call = svc.reorderChannels(userId, deviceId, "site", orderedChannelIdList);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                // The reply body is not used. On an error or failure the reply is only logged and
                // the local order is not rolled back, so the grid can differ from the server's
                // order.
                if (response.isSuccess()) {
                    String s = response.body();

                } else {
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    try {
                        okhttp3.ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                    } catch (IOException ignore) {
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

            }
        });

    }


    /* OnRetryDialogHandler */
    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... param) {
        // retry task
        if (task.equalsIgnoreCase("loadList")) {
            // Only the "loadList" task is retried, matched case-insensitively; any other task name
            // is ignored.
            loadList();
        }
    }
    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... param) {
        if (task.equalsIgnoreCase("loadList")) {

        }
    }


    /**
     * OnStartDragListener
     * @param viewHolder
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Hands the held view holder to the touch helper so the drag follows the user's finger.
        mItemTouchHelper.startDrag(viewHolder);
    }
}
