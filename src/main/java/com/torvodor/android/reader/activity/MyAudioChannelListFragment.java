/*
 * Shows the signed-in user's subscribed audio channels in a three-column grid and lets the user
 * open, unsubscribe from or drag-reorder them. onCreateView builds the list, adapter and touch
 * helper, then calls loadList, which fetches the channels of type "audio" from the channel service
 * and hands them to the adapter. Clicks, popup-menu choices and drag moves come back through
 * mItemClickListener, which routes them to openChannel, the unsubscribe confirmation dialog or
 * reorderChannels. Each network step first looks up the session user and the service endpoint, and
 * the callbacks check getActivity() before showing a toast or posting UI work, since the fragment
 * may be detached when the response arrives.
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
import android.view.MenuInflater;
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
import com.torvodor.android.reader.adapter.MyAudioChannelListAdapter;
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

/**
 * Implements OnStartDragListener so that a drag start can be handed to mItemTouchHelper.
 */
public class MyAudioChannelListFragment extends BaseFragment implements OnStartDragListener {

    private static final String TAG = MyAudioChannelListFragment.class.getSimpleName();

    /**
     * Serves as the analytics screen name, as the category of every tracked event and as the log
     * tag in onAttach.
     */
    private static final String SCREEN_NAME = "MyAudioChannelList";

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the displayed channels; the positions it reports are used by the click listener, the
     * popup menu and the removal after an unsubscribe.
     */
    private MyAudioChannelListAdapter mAdapter;
    protected ProgressBar mProgressBar;
    /**
     * Created in onCreateView; onStartDrag depends on it being set.
     */
    protected ItemTouchHelper mItemTouchHelper;

    /**
     * Returns the channel service endpoint, or null if the user is not signed in.
     */
    protected static UserChannelSvcApi getServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        // Sign-in is checked before the endpoint is built, so callers must treat null as "signed
        // out"; the service URL is resolved even when it is then thrown away.
        return session.isSignedIn() ? UserChannelSvc.init(context, apiSvcUrl) : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(SCREEN_NAME, "*** onAttach()");
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

        View rootView = inflater.inflate(R.layout.fragment_my_video_channel_list, container,
                false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Brings the spinner to the front so it draws above the recycler view while a request
        // runs.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // use a grid layout manager with three columns
        mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new MyAudioChannelListAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(mItemClickListener);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter);
        // The touch helper gets its gesture handling from a callback built around the adapter;
        // attaching it to the recycler view is what enables dragging.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);


        // The list is fetched on every view creation, so a view rebuilt from the back stack shows
        // fresh data.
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

        // Reported on every resume, so returning from AudioListActivity counts as another view of
        // this screen.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fetches the channel list in four cases: signed out clears the grid, no user or no endpoint
     * only hides the spinner, and otherwise an async call fills the adapter or shows an error. It
     * is public and is also re-run from the retry dialog.
     */
    public void loadList() {
        // Does nothing when the fragment is not attached, because every later step needs the
        // activity's application context.
        if(getActivity() != null) {
            UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
            if (!userSession.isSignedIn()) {
                Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
                // Clearing the adapter keeps channels from an earlier session from staying on
                // screen after sign-out.
                mAdapter.clearAll();
                mProgressBar.setVisibility(View.GONE);
            } else {
                // The spinner is shown before the user and endpoint checks; every branch below
                // hides it again, either right away or in a callback.
                mProgressBar.setVisibility(View.VISIBLE);

                UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());

                User user = userSession.getUser(getActivity().getApplicationContext());
                if (user == null) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    long userId = user.getId();
                    String deviceId = user.getUserDevice().getDeviceId();
                    if (svc == null) {
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        // The "audio" type selects the channels for this screen; reorderChannels
                        // sends the same type string.
                        Call<List<Channel>> call = svc.getChannelList(userId, deviceId, "audio");
                        call.enqueue(new Callback<List<Channel>>() {
                            @Override
                            public void onResponse(Response<List<Channel>> response) {
                                if (response.isSuccess()) {
                                    if (getActivity() != null) {
                                        // result of the existing list
                                        final List<Channel> channels = response.body();
                                        // The adapter update and the spinner hide are posted to
                                        // the UI thread; the body is captured in a final local so
                                        // the Runnable can use it.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // data is in the body, use the adapter to display it
                                                mAdapter.setDataset(channels);
                                                mProgressBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } else {
                                    int statusCode = response.code();
                                    String errorMsg = statusCode + " - " + response.message();
                                    // handle request errors yourself
                                    ResponseBody errorBody = null;
                                    try {
                                        errorBody = response.errorBody();
                                        // Reading the error body can throw an IOException, which
                                        // is swallowed; the log line is then lost, but the spinner
                                        // is still hidden and the toast still shown.
                                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                                    } catch (IOException e) {
                                    }
                                    mProgressBar.setVisibility(View.GONE);
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }   //end of onResponse()

                            @Override
                            public void onFailure(Throwable t) {
                                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                                mProgressBar.setVisibility(View.GONE);
                                // The task name "loadList" is what onRetryDialogPositiveClick
                                // matches to call loadList again; if showRetryDialog returns true,
                                // the retry dialog takes the place of the toast.
                                if (!showRetryDialog(t, "loadList") && getActivity() != null) {
                                    Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }   //end of if(svc)
                }   //end of if(user)
            }   //end of if(isSignedIn)
        }   //end of if(getActivity())
    }   //end of loadList()

    /**
     * Links adapter events to the fragment: a tap opens the channel, the overflow button opens the
     * popup menu, and a finished move triggers a reorder request.
     */
    MyAudioChannelListAdapter.OnItemClickListener mItemClickListener = new MyAudioChannelListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Channel channel = mAdapter.getItem(position);
            openChannel(channel);
        }

        @Override
        public void onPopupMenuClick(View view, final int position) {
            showPopupMenu(view, position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // fromPosition and toPosition are not used; the adapter's full ordered id list is sent
            // after each move, so the server gets the complete order.
            List<Long> orderedChannelIdList = mAdapter.getOrderedItemIDList();
            reorderChannels(orderedChannelIdList);
        }
    };

    protected void openChannel(Channel channel) {
        if(channel != null) {
            // The Channel travels under the "data" key of the intent that starts
            // AudioListActivity.
            Intent intent = new Intent(getActivity().getApplicationContext(), AudioListActivity.class);
            intent.putExtra("data", channel);
            startActivity(intent);
            // The event label is the channel id, so opens can be counted per channel under this
            // screen's category.
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(SCREEN_NAME)
                    .setAction("onChannelItemClick")
                    .setLabel(String.valueOf(channel.getId()))
                    .build());
        }
    }

    protected void showPopupMenu(View view, final int position) {
        final Channel channel = mAdapter.getItem(position);

        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_channel, popup.getMenu());
        // The channel item menu is reused, and its subscribe entry is retitled because this list
        // holds the user's own channels; its id, action_subscribe, still leads to the unsubscribe
        // flow below.
        popup.getMenu().findItem(R.id.action_subscribe).setTitle(R.string.action_unsubscribe);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {
                    case R.id.action_open:
                        result = true;
                        openChannel(channel);
                        break;
                    case R.id.action_subscribe:
                        result = true;
                        showUnsubcribeConfirmDialog(channel, position);
                        // The event is sent when the confirmation dialog opens, before the user
                        // confirms or cancels, so it counts requests, not completed unsubscribes.
                        getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("unsubscribeChannel")
                                .setLabel(String.valueOf(channel.getId()))
                                .build());
                        break;
                }
                // Returns true only for the two handled ids, so any other menu id is reported as
                // not consumed.
                return result;
            }
        });
        popup.show();
    }

    private void showUnsubcribeConfirmDialog(final Channel channel, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_confirm_delete);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling only closes the dialog; no request is sent.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirmation is the only path to the network call; the position is the one
                // captured when the popup menu was opened.
                unsubscribeChannel(channel, position);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the unsubscribe request for one channel and, on success, removes the row at the given
     * position and shows a toast; failures leave the list unchanged and show a failure toast.
     */
    protected void unsubscribeChannel(final Channel channel, final int position) {

        UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());

        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        long channelId = channel.getId();

        // Without an endpoint (signed out) nothing is sent and no message is shown.
        if (svc != null) {
            Call<String> call = svc.unsubscribeChannel(userId, deviceId, channelId);
            call.enqueue(new Callback<String>() {
                             @Override
                             public void onResponse(Response<String> response) {
                                 if (response.isSuccess()) {
                                     String status = response.body();
                                     // The adapter row is removed by position, not by channel id,
                                     // and the whole list is redrawn afterwards.
                                     mAdapter.remove(position);
                                     mAdapter.notifyDataSetChanged();
                                     if (getActivity() != null) {
                                         Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                                     }
                                 } else {
                                     int statusCode = response.code();
                                     String errorMsg = statusCode + " - " + response.message();
                                     // handle request errors yourself
                                     ResponseBody errorBody = null;
                                     try {
                                         errorBody = response.errorBody();
                                         Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                                     } catch (IOException e) {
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


                         }
            );
        }
    }

    /**
     * Sends the new channel order and does not wait for the result; the adapter already shows the
     * dragged order, and a failed request is only logged, so the screen is not rolled back to the
     * server's order.
     */
    protected void reorderChannels(List<Long> orderedChannelIdList) {
        Log.d(TAG, "*** reorderChannels: "+orderedChannelIdList);

        UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());

        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        if (svc != null) {
            Call<String> call = svc.reorderChannels(userId, deviceId, "audio", orderedChannelIdList);
            call.enqueue(new Callback<String>() {
                             @Override
                             public void onResponse(Response<String> response) {
                                 // A successful response needs no UI change, because the grid
                                 // already reflects the new order.
                                 if (response.isSuccess()) {
                                     String status = response.body();
                                     //  empty success
                                 } else {
                                     int statusCode = response.code();
                                     String errorMsg = statusCode + " - " + response.message();
                                     // handle request errors yourself
                                     ResponseBody errorBody = null;
                                     try {
                                         errorBody = response.errorBody();
                                         Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                                     } catch (IOException e) {
                                     }
                                 }
                             }

                             @Override
                             public void onFailure(Throwable t) {
                                 Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                             }
                         }
            );
        }

    }

    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... param) {
        // Only the "loadList" task is retried; any other task name is ignored.
        if(task.equalsIgnoreCase("loadList")) loadList();

    }

    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... param) {
        // Declining a retry leaves the list as it is; onFailure has already hidden the spinner.
        if(task.equalsIgnoreCase("loadList")) { }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag through the helper created in onCreateView, so it can only work once the
        // view exists.
        mItemTouchHelper.startDrag(viewHolder);
    }
}
