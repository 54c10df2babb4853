/*
 * Shows the signed-in user's subscribed video channels in a three-column grid, where the user can
 * open a channel, unsubscribe after confirming, and reorder channels by dragging. onCreateView
 * builds the grid, adapter and drag helper, then calls loadList, which fetches the list through an
 * asynchronous Retrofit call and fills the adapter on the UI thread. Clicks and popup menu picks
 * pass through one listener to openChannel or to the confirmation dialog, whose OK button calls
 * unsubscribeChannel, while moves reported by the adapter send the full ID order to
 * reorderChannels. Each of the three network methods gets its endpoint from getServiceEndpoint,
 * which gives null when signed out, and then skips the request.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.torvodor.android.reader.adapter.MyVideoChannelListAdapter;
import com.torvodor.android.reader.endpoint.UserChannelSvc;
import com.torvodor.android.reader.endpoint.UserChannelSvcApi;
import com.torvodor.android.reader.model.Channel;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyVideoChannelListFragment extends BaseFragment
        implements OnStartDragListener {
    private static final String TAG = MyVideoChannelListFragment.class.getSimpleName();
    /**
     * Serves as the analytics event category, the tracker screen name and the log tag in onAttach.
     */
    private static final String SCREEN_NAME = "MyVideoChannelList";

    protected ProgressBar mProgressBar;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the channels shown in the grid; every position handed to the listener below indexes
     * into it.
     */
    private MyVideoChannelListAdapter mAdapter;
    /**
     * Set in onCreateView; onStartDrag uses it, so drags depend on the view having been created.
     */
    protected ItemTouchHelper mItemTouchHelper;

    /**
     * One listener for the whole grid, registered on the adapter in onCreateView.
     */
    MyVideoChannelListAdapter.OnItemClickListener mItemClickListener = new MyVideoChannelListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The position comes from the adapter, so the channel is read from the adapter's
            // current list.
            Channel channel = mAdapter.getItem(position);
            openChannel(channel);
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            showPopupMenu(view, position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // The from and to positions are not sent; instead the adapter's whole current ID order
            // is read and passed on, so the server gets the complete sequence.
            List<Long> orderedIDList = mAdapter.getOrderedItemIDList();
            reorderChannels(orderedIDList);
        }
    };

    protected void openChannel(Channel channel) {
        // A null channel is ignored: there is no navigation and no analytics event.
        if (channel != null) {
            Intent intent = new Intent (getActivity().getApplicationContext(), VideoListActivity.class);
            // The channel travels whole under the key "data", so VideoListActivity has to read
            // that same key.
            intent.putExtra("data", channel);
            startActivity(intent);

            // Analytics
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(SCREEN_NAME)
                    .setAction("onChannelItemClick")
                    .setLabel(String.valueOf(channel.getId()))
                    .build());
        }
    }

    protected void showPopupMenu(View view, final int position) {
        // Captured once when the menu opens, so both menu actions act on the channel that was
        // tapped, even if the menu stays open for a while.
        final Channel channel = mAdapter.getItem(position);
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getActivity(), view);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.popup_menu_list_item_channel, popup.getMenu());
        //change menu text
        popup.getMenu().findItem(R.id.action_subscribe).setTitle(R.string.action_unsubscribe);
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the two handled items return true; any other item is reported as not
                    // consumed.
                    boolean eventConsumed = false;
                    switch (item.getItemId()) {
                        case R.id.action_open:
                            openChannel(channel);
                            eventConsumed = true;
                            break;
                        // The menu is shared with the subscribe menu, and its title was changed
                        // above, so on this screen this item means unsubscribe.
                        case R.id.action_subscribe:
                            // The analytics event below is sent when the dialog is shown, before
                            // the user confirms, so it also counts attempts that end in Cancel.
                            showUnsubcribeConfirmDialog(channel, position);
                            eventConsumed = true;

                            // Analytics
                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("unsubscribeChannel")
                                    .setLabel(String.valueOf(channel.getId()))
                                    .build());
                            break;
                        default:
                            break;
                    }
                    return eventConsumed;
                }
            });
        popup.show(); //showing popup menu
    }

    /**
     * Only the OK button leads to a network request; Cancel leaves the list as it is.
     */
    private void showUnsubcribeConfirmDialog(final Channel channel, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_confirm_delete);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Just dismisses the dialog; no request is made and the list is unchanged.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Passes on the position captured when the popup opened, which unsubscribeChannel
                // later uses to remove the item from the grid.
                unsubscribeChannel(channel, position);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gives null when the session is not signed in, so every caller checks the result before it
     * builds a request.
     */
    protected static UserChannelSvcApi getServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSessionManager userSessionManager = UserSessionManager.getInstance(context);
        UserSession userSession = userSessionManager.getSession();
        UserChannelSvcApi mRestSvcApi = null;
        if (userSession.isSignedIn()) {
            mRestSvcApi = UserChannelSvc.init(context, apiSvcUrl);
        }
        return mRestSvcApi;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(SCREEN_NAME, "*** onAttach()");

        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession userSession = userSessionManager.getSession();

        View rootView = inflater.inflate(R.layout.fragment_my_video_channel_list, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Keeps the progress bar drawn above the grid when they overlap in the layout.
        mProgressBar.bringToFront();

        // 3-column grid layout
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Tells RecyclerView that data changes don't change its own size, so inserts and removals
        // skip a full relayout.
        mRecyclerView.setHasFixedSize(true);
        // The second argument is the span count, so the channels fill three columns per row.
        mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MyVideoChannelListAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        // Clicks, popup taps and moves from the adapter all go to mItemClickListener.
        mAdapter.setOnItemClickListener(mItemClickListener);

        // drag-and-drop support
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        // The callback wraps the adapter, so drag moves are applied by the adapter, which then
        // reports them through onItemMove.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // The list is fetched each time the view is created, not on each resume.
        loadList();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Public because the retry dialog calls it again through onRetryDialogPositiveClick. It
     * returns at once when the fragment is not attached to an activity.
     */
    public void loadList() {
        if (getActivity() == null) {
            return;
        }

        UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession userSession = userSessionManager.getSession();
        // When signed out, the grid is emptied and the spinner hidden, and no request is made.
        if (!userSession.isSignedIn()) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
            mAdapter.clearAll();
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        // Shown before the remaining checks, so each early return below hides it again.
        mProgressBar.setVisibility(View.VISIBLE);

        UserChannelSvcApi mRestSvcApi
                = this.getServiceEndpoint(getActivity().getApplicationContext());
        User user = userSession.getUser(getActivity().getApplicationContext());
        if (user == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        final long userId = user.getId();
        // Every request sends both the user ID and the device ID from the user's device record.
        final String deviceId = user.getUserDevice().getDeviceId();
        if (mRestSvcApi == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        // The "video" type picks which channel list is fetched; reorderChannels sends the same
        // type.
        Call<List<Channel>> call = mRestSvcApi.getChannelList(userId, deviceId, "video");
        call.enqueue(new Callback<List<Channel>>() {
            @Override
            public void onResponse(Response<List<Channel>> response) {
                // Retrofit counts a status from 200 to 299 as success; anything else goes to the
                // else branch.
                if (response.isSuccess()) {
                    // The response can arrive after the fragment is detached, so the activity is
                    // checked before it is used.
                    if (getActivity() != null) {
                        final List<Channel> channels = response.body();
                        // Posts the adapter update to the main thread, because RecyclerView
                        // adapters must only change there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setDataset(channels);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // Builds a message such as "404 - Not Found" from the status code and reason
                    // phrase.
                    int statusCode  = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                    } catch (IOException ioe) {
                        // If the error body can't be read, the log line is skipped, but the
                        // spinner is still hidden and the toast still shown.
                        ;
                    }

                    mProgressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                mProgressBar.setVisibility(View.GONE);
                // The "loadList" task name must match the check in onRetryDialogPositiveClick for
                // a retry to reload. When showRetryDialog returns false, the user gets the toast
                // instead.
                boolean retry = showRetryDialog(t, "loadList");
                if (!retry) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    protected void unsubscribeChannel(Channel channel, final int position) {
        UserChannelSvcApi mRestSvcApi =
                this.getServiceEndpoint(getActivity().getApplicationContext());
        UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession userSession = userSessionManager.getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        final long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();
        // The ID is read before the async call; the request identifies the channel by ID, not by
        // position.
        final long channelId = channel.getId();
        if (mRestSvcApi != null) {
            Call<String> call = mRestSvcApi.unsubscribeChannel(userId, deviceId, channelId);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String responseData = response.body();
                        // Removal uses the position captured when the popup opened; the channel ID
                        // is used only for the server request.
                        mAdapter.remove(position);
                        // Redraws the whole grid after the removal.
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        int statusCode  = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ioe) {
                            ;
                        }

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Persists an order that the adapter has already applied. Neither success nor failure changes
     * the grid, so the dragged order stays on screen either way.
     */
    protected void reorderChannels(final List<Long> orderedChannelIdList) {
        Log.d(TAG, "*** reorderChannels: " + orderedChannelIdList);
        UserChannelSvcApi mRestSvcApi =
                this.getServiceEndpoint(getActivity().getApplicationContext());
        UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession userSession = userSessionManager.getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        final long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();
        if (mRestSvcApi != null) {
            // Sends the complete ordered ID list for the "video" type, not just the moved item.
            Call<String> call = mRestSvcApi.reorderChannels(userId, deviceId, "video", orderedChannelIdList);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String responseData = response.body();
                    } else {
                        int statusCode  = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ioe) {
                            ;
                        }
                    }
                }
                @Override
                public void onFailure(Throwable t) {
                    // A transport failure is only logged, and the user sees no message.
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                }
            });
        }
    }

    @Override
    public void onRetryDialogPositiveClick(String task, Serializable ... param) {
        // Only the "loadList" task is retried, and the name is matched without regard to case.
        if (task.equalsIgnoreCase("loadList")) {
            loadList();
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String task, Serializable ... param) {
        // Declining a retry does nothing further; the spinner was already hidden in onFailure.
        if (task.equalsIgnoreCase("loadList")) {
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag right away through the helper attached in onCreateView.
        mItemTouchHelper.startDrag(viewHolder);
    }
}
