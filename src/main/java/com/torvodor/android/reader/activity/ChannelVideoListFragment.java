/*
 * Shows a swipe-to-refresh, endlessly scrolling list that pairs each channel with its first few
 * videos, and handles opening, subscribing and playlist actions on the rows. A channel-list
 * request pages through channels with an offset; then video requests run one channel at a time,
 * and each success adds that channel and its videos to the adapter. When the adapter reports its
 * bin full, the endless wrapper is told that data is ready. The refresh listener, the load-more
 * callback and the Retrofit callbacks share mNextOffset and mIsPullToRefresh. Row clicks and popup
 * menus lead to player activities, sign-in, or subscription and playlist calls whose success is
 * broadcast, and protected hooks let a subclass change the channel type, target activity,
 * broadcast actions and adapter.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import com.torvodor.android.lib.model.ResponseResources;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.SpaceDividerItemDecoration;
import com.torvodor.android.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.ChannelVideoListAdapter;
import com.torvodor.android.reader.endpoint.ChannelSvc;
import com.torvodor.android.reader.endpoint.ChannelSvcApi;
import com.torvodor.android.reader.endpoint.UserChannelSvc;
import com.torvodor.android.reader.endpoint.UserChannelSvcApi;
import com.torvodor.android.reader.endpoint.VideoSvc;
import com.torvodor.android.reader.endpoint.VideoSvcApi;
import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.UserChannel;
import com.torvodor.android.reader.model.UserVideo;
import com.torvodor.android.reader.model.Video;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the endless adapter's load-more listener, so each time the wrapper asks for more rows,
 * onLoadMoreRequested fetches the next page of channels.
 */
public class ChannelVideoListFragment extends BaseFragment implements
        EndlessRecyclerViewAdapter.RequestToLoadMoreListener {
    private static final String TAG = ChannelVideoListFragment.class.getSimpleName();

    public static final String SCREEN_NAME = "ChannelVideoList";

    /**
     * Number of channels asked for per request. The offset for the next page comes from the
     * server's nextOffset metadata, not from adding this value locally.
     */
    private static final int PAGE_LIMIT = 20;

    /**
     * The same request code is used by the channel subscribe path and the video add-to-playlist
     * path. onActivityResult filters on it before reading the position extra.
     */
    public static final int REQUEST_CODE_SIGN_IN = 20; // request code to start AuthActivity

    protected ProgressBar mProgressBar;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the real channel and video data. The protected helpers near the end cast it to
     * ChannelVideoListAdapter, so a subclass that returns another adapter type from createAdapter
     * must also override those helpers.
     */
    protected RecyclerView.Adapter mAdapter;
    /**
     * Wraps mAdapter and adds the pending/loading row. Load state is driven through onDataReady
     * and restartAppending on this wrapper, while data changes are announced on mAdapter.
     */
    protected EndlessRecyclerViewAdapter mEndlessAdapter;

    /**
     * Offset sent with the next channel-list request. loadList resets it to 0, and each successful
     * channel-list response replaces it with the server's nextOffset.
     */
    private int mNextOffset;
    /**
     * Set by the swipe listener and read by loadChannelList to hide the pending row during a pull.
     * The channel-list callbacks clear it when they finish, except on paths that return early to
     * show a retry dialog or because the fragment is detached.
     */
    private boolean mIsPullToRefresh;

    // Default header images
    private static final String DEFAULT_HEADER_IMAGE = "http://assets.example/europa/img/ic_header_channel_tv.jpg";

    /**
     * Android recreates fragments by reflection, which needs a public no-argument constructor, so
     * state must not be passed through constructors here.
     */
    public ChannelVideoListFragment() {
        // Required empty public constructor
    }

    /**
     * SwipeRefreshLayout.OnRefreshListener
     */
    private SwipeRefreshLayout.OnRefreshListener mSwipeOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The flag must be set before loadList so that the channel request started from it
            // sees a pull-to-refresh and hides the pending row.
            mIsPullToRefresh = true;
            loadList();
            // The swipe layout already shows its own spinner, so the separate progress bar is
            // hidden to avoid two indicators at once.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * ChannelVideoListAdapter.OnItemClickListener
     */
    ChannelVideoListAdapter.OnItemClickListener mItemClickListener = new ChannelVideoListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // A position with no item, such as the loading row, yields null and the click is
            // ignored.
            Object obj = getItem(position);
            if (obj == null) {
                return;
            }

            // Clicks can arrive while the fragment is detached; every branch below needs the
            // activity's application context.
            if (getActivity() == null) {
                return;
            }

            if (obj instanceof Video) {
                // Video item click event
                UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
                // Only a session that exists and is not signed in is sent to AuthActivity. A null
                // session falls through to the else branch and plays the video.
                if (userSession != null && !userSession.isSignedIn()) {
                    // Sign in
                    Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                    startActivity(intent);
                }
                else {
                    // The channel type picks the player: 2, 3 or 4 each start one activity with
                    // the Video as the "data" extra. Any other type starts nothing, but the
                    // analytics event below is still sent.
                    Video video = (Video) getItem(position);
                    if (video.getChannelType() == 2) {
                        // YouTube video
                        Intent intent = new Intent(getActivity().getApplicationContext(), YouTubePlayerActivity.class);
                        intent.putExtra("data", video);
                        startActivity(intent);
                    }
                    else if (video.getChannelType() == 3) {
                        // MP4 video
                        Intent intent = new Intent(getActivity().getApplicationContext(), VideoPlayerActivity.class);
                        intent.putExtra("data", video);
                        startActivity(intent);
                    }
                    else if (video.getChannelType() == 4) {
                        // Audio
                        Intent intent = new Intent(getActivity().getApplicationContext(), AudioPlayerActivity.class);
                        intent.putExtra("data", video);
                        startActivity(intent);
                    }

                    // GA - Event
                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(SCREEN_NAME)
                            .setAction("onVideoItemClick")
                            .setLabel(video.getTitle())
                            .build());
                }
            }
            else if (obj instanceof Channel) {
                // Channel item click event
                Channel channel = (Channel) getItem(position);
                // Opens the channel with the activity class from getChannelListActivityClass, so a
                // subclass opens its own list screen. This event's label is the channel id, while
                // the popup's open action labels by name.
                Log.d(TAG, "*** clicked channel: " + channel.getName());
                Intent intent = new Intent(getActivity().getApplicationContext(), getChannelListActivityClass());
                intent.putExtra("data", channel);
                startActivity(intent);

                // GA - Event
                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(SCREEN_NAME)
                        .setAction("onChannelItemClick")
                        .setLabel(String.valueOf(channel.getId()))
                        .build());
            }
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            // Chooses the popup by the runtime type of the row; a null item or any other type
            // shows no menu.
            Object obj = getItem(position);
            if (obj instanceof Channel) {
                showChannelPopupMenu(view, position);
            }
            else if (obj instanceof Video) {
                showVideoPopupMenu(view, position);
            }
        }
    };

    /**
     * Builds the per-channel popup. The subscribe item doubles as unsubscribe: its title is
     * swapped when channel.isUserSubscribed() is already true, and the click handler checks the
     * same flag.
     */
    private void showChannelPopupMenu(View view, int position) {
        final Channel channel = (Channel) getItem(position);

        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_channel, popup.getMenu());
        // Change "subscribe" menu item to "unsubscribe" if user has subscribed.
        if (channel.isUserSubscribed()) {
            // Only the title changes, and the item id stays action_subscribe, so both cases arrive
            // at the same switch case below.
            popup.getMenu().findItem(R.id.action_subscribe).setTitle(R.string.action_unsubscribe);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false for an unknown item id tells PopupMenu the click was not
                // consumed.
                boolean isHandled = true;

                UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

                switch (item.getItemId()) {
                    case R.id.action_open:
                        // Open a channel (start VideoListActivity)
                        Log.d(TAG, "*** clicked channel: " + channel.getName());
                        Intent intent = new Intent(getActivity().getApplicationContext(), getChannelListActivityClass());
                        intent.putExtra("data", channel);
                        startActivity(intent);

                        // GA - Event
                        getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("onChannelItemClick")
                                .setLabel(String.valueOf(channel.getName()))
                                .build());
                        break;
                    case R.id.action_subscribe:
                        // As in the item click, only a present, signed-out session triggers
                        // sign-in. A null session goes on to the subscribe or unsubscribe branch.
                        if (userSession != null && !userSession.isSignedIn()) {
                            // Sign in
                            Intent authIntent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                            // The row position travels with the sign-in request so that
                            // onActivityResult can find the same channel and finish the
                            // subscription afterwards.
                            authIntent.putExtra("position", position);
                            // The request is started on the hosting activity, not on the fragment.
                            // The result therefore reaches onActivityResult here only if that
                            // activity hands it on.
                            getActivity().startActivityForResult(authIntent, REQUEST_CODE_SIGN_IN);
                        } else {
                            // Unsubscribing asks for confirmation first, and the analytics event
                            // is sent as soon as the dialog opens, whatever the user then picks.
                            // Subscribing calls the server at once.
                            if (channel.isUserSubscribed()) {
                                // Unsubscribe to a channel
                                showUnsubcribeConfirmDialog(channel);

                                // GA - Event
                                getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory(SCREEN_NAME)
                                        .setAction("unsubscribeChannel")
                                        .setLabel(String.valueOf(channel.getName()))
                                        .build());
                            } else {
                                // Subscribe to a channel
                                subscribeChannel(channel, true);

                                // GA - Event
                                getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory(SCREEN_NAME)
                                        .setAction("subscribeChannel")
                                        .setLabel(String.valueOf(channel.getName()))
                                        .build());
                            }
                        }
                        break;
                    default:
                        // Any other menu item is left unhandled so PopupMenu can pass it on.
                        isHandled = false;
                        break;
                }
                return isHandled;
            }
        });

        popup.show();
    }

    /**
     * Confirms an unsubscribe. Cancel only closes the dialog, and OK calls subscribeChannel with
     * false; the channel's flag is changed only when that call succeeds.
     */
    private void showUnsubcribeConfirmDialog(final Channel channel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_confirm_delete);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // The channel is captured as a final parameter, so the answer applies to the row that
        // opened the dialog even if the list has changed since.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Unsubscribe current channel
                subscribeChannel(channel, false);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the per-video popup with two actions, watch and add to playlist, each guarded by the
     * same signed-out check as the item click.
     */
    private void showVideoPopupMenu(View view, int position) {
        final Video video = (Video) getItem(position);

        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_video, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean isHandled = true;

                UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

                switch (item.getItemId()) {
                    // Repeats the item-click playback dispatch: sign-in for a signed-out session,
                    // otherwise a player chosen by channel type 2, 3 or 4, plus an analytics
                    // event.
                    case R.id.action_open:
                        // Watch a video
                        if (userSession != null && !userSession.isSignedIn()) {
                            // Sign in
                            Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                            startActivity(intent);
                        }
                        else {
                            if (video.getChannelType() == 2) {
                                // YouTube video
                                Intent intent = new Intent(getActivity().getApplicationContext(), YouTubePlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            }
                            else if (video.getChannelType() == 3) {
                                // MP4 video
                                Intent intent = new Intent(getActivity().getApplicationContext(), VideoPlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            }
                            else if (video.getChannelType() == 4) {
                                // Audio
                                Intent intent = new Intent(getActivity().getApplicationContext(), AudioPlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            }

                            // GA - Event
                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("onVideoItemClick")
                                    .setLabel(video.getTitle())
                                    .build());
                        }
                        break;
                    // Only the add-to-playlist path is started for a result. Its position extra
                    // does reach onActivityResult, but that code acts only on Channel rows, so a
                    // video row is not added after sign-in.
                    case R.id.action_add_to_my_playlist:
                        // Add the video to "My Videos List" list
                        if (userSession != null && !userSession.isSignedIn()) {
                            // Sign in
                            Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                            intent.putExtra("position", position);
                            // Uses the same request code as the channel subscribe flow, so the
                            // result handler tells the two apart by the item type at the returned
                            // position.
                            getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                        } else {
                            // Add video to the My Videos list
                            addVideoToMyPlaylist(video);

                            // GA - Event
                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("addToMyVideoPlaylist")
                                    .setLabel(video.getTitle())
                                    .build());
                        }
                        break;
                    default:
                        isHandled = false;
                        break;
                }
                return isHandled;
            }
        });

        popup.show();
    }

    /**
     * Builds a channel service client for the current session. It calls isSignedIn on the session
     * directly, so the session manager must return a session here.
     */
    private static ChannelSvcApi getChannelServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        // Signed-in sessions use the three-argument init with true, and other sessions the
        // two-argument form.
        ChannelSvcApi svc = (session.isSignedIn())? ChannelSvc.init(context, apiSvcUrl, true): ChannelSvc.init(context, apiSvcUrl);
        return svc;
    }

    /**
     * Same session-based choice as the channel endpoint, for the video service; the playlist
     * insert and per-channel video fetches use it.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        VideoSvcApi svc = (session.isSignedIn())? VideoSvc.init(context, apiSvcUrl, true): VideoSvc.init(context, apiSvcUrl);
        return svc;
    }

    /**
     * Unlike the other two endpoints, this one returns null for a signed-out session, and callers
     * must check for null before they enqueue a request.
     */
    private static UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        // If a user has not sign in yet, return null
        UserChannelSvcApi svc = (session.isSignedIn())? UserChannelSvc.init(context, apiSvcUrl): null;
        return svc;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "*** onAttach()");
    }

    /**
     * Builds the list: the progress bar, a swipe layout wired to the refresh listener, a linear
     * RecyclerView, and the data adapter wrapped in the endless adapter. It then starts the first
     * channel page right away instead of waiting for the wrapper to ask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Brought to the front so that it draws over the RecyclerView and the swipe layout that
        // share its parent.
        mProgressBar.bringToFront();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);
        // Makes sure the swipe spinner is off at the start; only a user pull or a channel-list
        // callback changes it after this.
        mSwipeRefreshLayout.setRefreshing(false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Add item decoration : use 20px divider
        mRecyclerView.addItemDecoration(new SpaceDividerItemDecoration(20));
        // NOTE: if the layout manager does not affect the screen size, use setHasFixedSize()
        //       to improve the performance of RecyclerView.
        mRecyclerView.setHasFixedSize(true);

        // Create a LinearLayoutManager by default
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Made through the overridable hook, so a subclass can supply its own adapter and click
        // handling.
        mAdapter = createAdapter();

        // Endless RecyclerView wrapping the channel/video adapter
        mEndlessAdapter = new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(),
                mAdapter, this, R.layout.item_loading, true);

        // The endless wrapper, not mAdapter, is attached to the view. onDataReady(false) marks the
        // wrapper as having no data ready before the first request is sent.
        mRecyclerView.setAdapter(mEndlessAdapter);
        mEndlessAdapter.onDataReady(false);

        // Load channel list
        loadChannelList();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

        // GA - Screen View
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "*** onPause()");
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMoreRequested() {
        // Called by the endless adapter whenever it needs more rows. It uses the current
        // mNextOffset, so each call asks for the page after the last one received.
        loadChannelList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, String.format("*** onActivityResult: requestCode = %s, resultCode = %s", requestCode, resultCode));

        // Handles only the sign-in request code, and only when the result carries an intent; a
        // missing intent is ignored even when the request code matches.
        if (requestCode == REQUEST_CODE_SIGN_IN && data != null) {
            // Process back from AuthActivity (OAuth2 Flow)
            int position = data.getIntExtra("position", -1);
            // Falls back to -1 when the position extra is missing, and what getItem returns for -1
            // is left to the adapter.
            Log.d(TAG, "*** onActivityResult: position = " + position);
            Object obj = getItem(position);

            switch (resultCode) {
                // Result code 100 is the only one acted on; any other result code leaves the list
                // unchanged.
                case 100:
                    // Subscribe a channel
                    if (obj instanceof Channel) {
                        // Only a Channel at that position is handled. A Video returned from the
                        // add-to-playlist sign-in falls through without action.
                        final Channel channel = (Channel) obj;

                        // The action follows the channel's current flag, so a channel already
                        // subscribed is unsubscribed here with no confirmation dialog.
                        if (channel.isUserSubscribed()) {
                            // Delete the channel from My Channel list
                            subscribeChannel(channel, false);
                        }
                        else {
                            // Add the channel to My Channel list
                            subscribeChannel(channel, true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Init SwipeRefresh and refresh the channe lists by making a API call.
     */
    public void loadList() {
        // Clear all item from the adapter
        clearAll();

        // Reset nextOffset to initial value
        mNextOffset = 0;

        // Refreshes by clearing the adapter, resetting the offset to 0 and restarting appending on
        // the endless wrapper. No channel request is sent directly here; loading goes through the
        // wrapper's callbacks.
        mEndlessAdapter.restartAppending();

    }

    /**
     * Fetch channel lists from the backend.
     */
    private void loadChannelList() {
        // All later steps need the application context, so a detached fragment quietly skips the
        // request.
        if (getActivity() == null) {
            return;
        }

        // Get an endpoint instance
        ChannelSvcApi svc = getChannelServiceEndpoint(getActivity().getApplicationContext());
        if (svc == null) {
            return;
        }

        // During a pull the swipe spinner already shows progress, so the wrapper's pending row is
        // made invisible; endless scrolling shows it.
        if (mIsPullToRefresh) {
            // Enable visibility of pending item by default except pull to refresh
            mEndlessAdapter.setPendingViewVisibility(View.INVISIBLE);
        }
        else {
            // Enable visibility of pending item for endless scroll.
            mEndlessAdapter.setPendingViewVisibility(View.VISIBLE);
        }

        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;
        // Signed-out users, and signed-in ones with no stored user, send null user and device ids.
        // The server still gets country, language and channel type.
        if (userSession.isSignedIn()) {
            User user = userSession.getUser(getActivity().getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }
        // Final copies are made so the anonymous callback can capture them; Java requires captured
        // locals to be effectively final.
        final Long fUserId = userId;
        final String fDeviceId = deviceId;
        final String fCountry = AndroidUtil.getUserCountry();
        final String fLanguage = AndroidUtil.getUserLanguage(getActivity().getApplicationContext());
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));

        // Fetch channel list asynchronously using Retrofit2
        Log.d(TAG, "*** onLoadMoreRequested: offset = " + mNextOffset);
        // The request asks for PAGE_LIMIT channels of getChannelType() starting at mNextOffset.
        // For example, the first call sends limit 20 and offset 0.
        final Call<ResponseResources<List<Channel>>> call = svc.getChannelList(
                fUserId, fDeviceId, fCountry, fLanguage, getChannelType(), PAGE_LIMIT, mNextOffset);

        call.enqueue(new Callback<ResponseResources<List<Channel>>>() {
            @Override
            public void onResponse(Response<ResponseResources<List<Channel>>> response) {
                // A success with no body content still reaches getContent; a non-2xx status goes
                // to the else branch.
                if (response.isSuccess()) {
                    // Got a successful response
                    if (getActivity() == null) {
                        return;
                    }

                    // Get a list of channels from response.body()
                    ResponseResources<List<Channel>> resources = response.body();
                    // The metadata map must carry nextOffset as a Double, the type the parsed JSON
                    // number arrives as here.
                    List<Channel> channels = resources.getContent();
                    Map<String, Object> metadata = resources.getMetadata();
                    Log.d(TAG, "*** metadata == " + metadata);
                    // Double -> int
                    Double nextOffset = (Double) metadata.get("nextOffset");
                    // Truncates the Double to an int, for example 20.0 becomes 20, which is then
                    // sent as the offset of the next load-more request.
                    mNextOffset = nextOffset.intValue();
                    Log.d(TAG, "*** nextOffset: " + mNextOffset);

                    int channelSize = channels.size();
                    Log.d(TAG, "*** onLoadMoreRequested: fetched channel size = " + channelSize);
                    // An empty page tells the wrapper that nothing new arrived. It then gets a bin
                    // size of 0, and no video requests follow.
                    if (channels.size() == 0) {
                        // This call signals no new item is loaded!
                        mEndlessAdapter.onDataReady(false);
                    }

                    // Create ChannelBin with the given size
                    setChannelBinSize(channelSize);

                    // 1st onDataReady() call for initial list fetch request
                    mEndlessAdapter.onDataReady(false);
                    // Video requests start from index 0 and chain through the page one channel at
                    // a time. When that chain fills the bin, it makes the second onDataReady call,
                    // this time with true.
                    if (channelSize > 0) {
                        // Fetch video list per channel (only the first patch) asynchronously
                        loadVideoList(channels, channelSize, 0);
                    }

                    // Done.
                    mSwipeRefreshLayout.setRefreshing(false);

                } else {
                    // Got an error from the server
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    String strErrorBody = null;
                    try {
                        ResponseBody errorBody = response.errorBody();
                        // The error body can be read only once and may fail with IOException.
                        // strErrorBody then stays null and is passed to the retry dialog as null.
                        strErrorBody = errorBody.string();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
                    } catch (IOException e) {
                        // The server returned a malformed response
                    }

                    // Done.
                    mSwipeRefreshLayout.setRefreshing(false);

                    // Show a dialog
                    if (showRetryDialog(statusCode, response.message(), strErrorBody, "loadChannelList")) {
                        // When a retry dialog was shown, the toast and the flag reset below are
                        // skipped; the dialog's buttons decide what happens next.
                        return;
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the channel list: " + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                // Cleared so that the next load-more request, as opposed to a pull, shows the
                // pending row again.
                mIsPullToRefresh = false;
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // A shown retry dialog takes over, and its positive button calls loadChannelList
                // again with the same mNextOffset.
                if (showRetryDialog(t, "loadChannelList")) {
                    return;
                }

                // Check if the adapter data is empty
                int itemCount = getBasicItemCount();
                // The loading state is ended only when the list is still empty. If rows exist, the
                // wrapper is left as it is and only the toast appears.
                if (itemCount == 0) {
                    // Tells the adapter that data loading is finished
                    mEndlessAdapter.onDataReady(false);

                    // Done.
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                }

                mIsPullToRefresh = false;
            }
        });
    }

    /**
     * Fetch video list per a channel asynchronously using Retrofit2
     */
    private void loadVideoList(Channel channel, int channelBinSize) {
        // Fetches videos for one channel with no chaining to further channels. It is reached only
        // from a retry of an earlier single-channel failure, and its bin check works like the
        // chained version's.
        if (getActivity() == null) {
            return;
        }

        // Get an endpoint instance
        VideoSvcApi svc = getVideoServiceEndpoint(getActivity().getApplicationContext());
        if (svc == null) {
            return;
        }

        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;
        if (userSession.isSignedIn()) {
            User user = userSession.getUser(getActivity().getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        }
        final Long fUserId = userId;
        final String fDeviceId = deviceId;
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));

        // offset = 0, pageLimit = 3
        final boolean isItemMapping = channel.isItemMapping();
        Log.d(TAG, String.format("*** channelId = %s, isItemMapping = %s", channel.getId(), isItemMapping));
        // Asks for the first three videos only, at offset 0, so each channel row in this list
        // shows at most three videos.
        final Call<List<Video>> call = svc.getVideoList(fUserId, fDeviceId, channel.getId(), isItemMapping, 3, 0);

        call.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    // Got a successful response
                    if (getActivity() == null) {
                        return;
                    }

                    List<Video> videos = response.body();
                    // The channel is added together with its video list. The adapter counts these
                    // adds against the bin size set from the channel page.
                    add(channel, videos);

                    // The wrapper is restarted and marked ready only after the last expected
                    // channel has been added. Earlier adds leave it waiting.
                    if (isBinFull()) {
                        mEndlessAdapter.restartAppending();

                        // 2nd onDataReady() call for initial data fetch (filling the bin)
                        mEndlessAdapter.onDataReady(true);
                    }
                } else {
                    // Got an error from the server
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    String strErrorBody = null;
                    try {
                        ResponseBody errorBody = response.errorBody();
                        strErrorBody = errorBody.string();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
                    } catch (IOException e) {
                        // The server returned a malformed response
                    }

                    // Show a dialog
                    if (showRetryDialog(statusCode, response.message(), strErrorBody, "loadVideoList", channel, channelBinSize) == false
                            && getActivity() != null) {
                        // The toast appears only when no retry dialog was shown and the fragment
                        // is still attached. A retry passes two parameters, so it comes back
                        // through this single-channel overload.
                        Toast.makeText(getActivity(), "Unable to fetch the video list: " + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // Show a dialog
                if (showRetryDialog(t, "loadVideoList", channel, channelBinSize) == false
                        && getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads videos for channels[index], and after a success it requests index+1. The requests
     * therefore run one after another rather than all at once. For three channels, indexes 0, 1
     * and 2 are fetched in turn, and index 2 starts no further call.
     */
    private void loadVideoList(final List<Channel> channels, final int channelBinSize, final int index) {
        if (getActivity() == null) {
            return;
        }

        // A null or empty list ends the chain at once. index must lie between 0 and
        // channels.size()-1, since get(index) is called below.
        if (channels == null || channels.size() == 0) {
            return;
        }

        // Get an endpoint instance
        VideoSvcApi svc = getVideoServiceEndpoint(getActivity().getApplicationContext());
        if (svc == null) {
            return;
        }

        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;
        if (userSession.isSignedIn()) {
            User user = userSession.getUser(getActivity().getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }

        final Long fUserId = userId;
        final String fDeviceId = deviceId;
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));

        // Captured for the callback, which adds this channel's videos and carries it into a retry
        // dialog if the request fails.
        final Channel channel = channels.get(index);

        // offset = 0, pageLimit = 3
        final boolean isItemMapping = channel.isItemMapping();
        Log.d(TAG, String.format("*** channelId = %s, isItemMapping = %s", channel.getId(), isItemMapping));
        // Same three-video first page as the single-channel loader, chosen per channel by its id
        // and its isItemMapping flag.
        final Call<List<Video>> call = svc.getVideoList(fUserId, fDeviceId, channel.getId(), isItemMapping, 3, 0);

        call.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    // Got a successful response
                    if (getActivity() == null) {
                        return;
                    }

                    List<Video> videos = response.body();
                    add(channel, videos);

                    // The next request is queued before the bin check below, so the last channel's
                    // response is the one expected to fill the bin.
                    if (index < channels.size()-1) {
                        int nextIndex = index+1;
                        loadVideoList(channels, channelBinSize, nextIndex);
                    }

                    // With a bin size of 3, this is true only after the third successful add, and
                    // only then does the wrapper get onDataReady(true).
                    if (isBinFull()) {
                        mEndlessAdapter.restartAppending();

                        // 2nd onDataReady() call for initial data fetch (filling the bin)
                        mEndlessAdapter.onDataReady(true);
                    }

                } else {
                    // Got an error from the server
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    String strErrorBody = null;
                    try {
                        ResponseBody errorBody = response.errorBody();
                        strErrorBody = errorBody.string();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
                    } catch (IOException e) {
                        // The server returned a malformed response
                    }

                    // Show a dialog
                    if (showRetryDialog(statusCode, response.message(), strErrorBody, "loadVideoList", channel, channelBinSize,
                            new ArrayList<Channel>(channels), index) == false
                            && getActivity() != null) {
                        // A failure stops the chain at this index. The retry dialog receives a
                        // copy of the list as an ArrayList, because the varargs take Serializable
                        // and the List interface is not, along with the index to resume from.
                        Toast.makeText(getActivity(), "Unable to fetch the video list: " + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // Show a dialog
                if (showRetryDialog(t, "loadVideoList", channel, channelBinSize, new ArrayList<Channel>(channels), index) == false
                        && getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Subscribes when subscribe is true and unsubscribes otherwise. The local flag changes only on
     * success, and on failure it is set back to the state from before the request. The user is
     * read from the session without a null check, so it must be signed in with a stored user.
     */
    private void subscribeChannel(final Channel channel, final boolean subscribe) {
        // Get an endpoint instance
        UserChannelSvcApi svc = getSubscriptionServiceEndpoint(getActivity().getApplicationContext());
        final UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        final long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();
        final long channelId = channel.getId();
        final UserChannel userChannel = new UserChannel();
        userChannel.setUserId(userId);
        userChannel.setChannelId(channelId);
        userChannel.setChannelType(channel.getChannelType());
        userChannel.setUsername(user.getUsername());

        // Subscribe or unsubscribe the channel asynchronously using Retrofit2
        if (svc == null) {
            // A null endpoint means a signed-out session, and no request is sent.
            return;
        }

        // The two calls take different arguments: subscribe sends the built UserChannel, while
        // unsubscribe sends the user, device and channel ids and does not use that object.
        final Call<String> call = (subscribe)? svc.subscribeChannel(userId, userChannel): svc.unsubscribeChannel(userId, deviceId, channelId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    // Got a successful response
                    String got = response.body();

                    // The new state is written onto the same Channel the adapter holds, and
                    // notifyDataSetChanged redraws it. The popup then shows subscribe or
                    // unsubscribe to match.
                    if (subscribe) {
                        // Set isUserSubscribed flag to true
                        channel.setUserSubscribed(true);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_subscribe, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // Unsubscribed successfully
                        // Set isUserSubscribed flag to false
                        channel.setUserSubscribed(false);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Send a broadcast that My Channel list has changed
                    Intent intent = new Intent (getMyChannelAction());
                    // Other screens learn that the user's channel list changed through this
                    // broadcast, using the action from the overridable getMyChannelAction hook.
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }

                } else {
                    // Got an error from the server
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                    } catch (IOException e) {
                        // The server returned a malformed response
                    }

                    // Restore isUserSubscribed flag
                    if (subscribe) {
                        // A failed subscribe leaves the flag false, and a failed unsubscribe
                        // leaves it true, which is the value each had before the request.
                        channel.setUserSubscribed(false);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        channel.setUserSubscribed(true);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Redraws after either restore, so the row shows the flag value left after the
                    // failed request.
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // Restore isUserSubscribed flag
                if (subscribe) {
                    channel.setUserSubscribed(false);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    channel.setUserSubscribed(true);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds one video to the user's playlist from its id, channel id and channel type. The user is
     * read from the session without a null check, so the caller must first make sure the user is
     * signed in, as the popup does.
     */
    private void addVideoToMyPlaylist(Video video) {
        // Get an endpoint instance
        VideoSvcApi svc = getVideoServiceEndpoint(getActivity().getApplicationContext());
        final UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        final long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();

        final UserVideo userVideo = new UserVideo();
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());

        // Add the video to My Video List asynchronously using Retrofit2
        if (svc == null) {
            return;
        }

        // The result body is not used, and success is judged only by the HTTP status.
        final Call<String> call = svc.insertUserVideo(userId, deviceId, userVideo);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    // Got a successful response
                    String got = response.body();

                    // Send a broadcast that My Video list has changed
                    Intent intent = new Intent (getMyPlaylistAction());
                    // The broadcast and the success toast are both skipped when the fragment is
                    // detached by the time the response arrives.
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);

                        // Added successfully
                        Toast.makeText(getActivity(), R.string.msg_success_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Got an error from the server
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                    } catch (IOException e) {
                        // The server returned a malformed response
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*
     * What differs between the channel tabs. This fragment lists video channels;
     * ChannelAudioListFragment overrides these for audio channels.
     */

    protected String getChannelType() {
        // Sent as the channel type filter of each channel-list request; a subclass returns its own
        // value to list another kind of channel.
        return "video";
    }

    /**
     * Activity started when a channel row or its open action is chosen; it receives the Channel as
     * the "data" extra.
     */
    protected Class<?> getChannelListActivityClass() {
        return VideoListActivity.class;
    }

    protected String getMyChannelAction() {
        return "com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_VIDEO";
    }

    protected String getMyPlaylistAction() {
        return "com.torvodor.android.reader.ACTION_ADD_TO_MY_VIDEO";
    }

    /**
     * Made once in onCreateView, with mItemClickListener attached. That field is set during
     * construction, so it already exists at this point.
     */
    protected RecyclerView.Adapter createAdapter() {
        ChannelVideoListAdapter adapter = new ChannelVideoListAdapter(getActivity().getApplicationContext());
        adapter.setOnItemClickListener(mItemClickListener);
        return adapter;
    }

    /**
     * Every helper from here down casts mAdapter to ChannelVideoListAdapter. A subclass with
     * another adapter type must override all of them together.
     */
    protected Object getItem(int position) {
        return ((ChannelVideoListAdapter) mAdapter).getItem(position);
    }

    protected void add(Channel channel, List<Video> videos) {
        ((ChannelVideoListAdapter) mAdapter).add(channel, videos);
    }

    /**
     * Called with the size of each channel page, so the bin counts channel adds up to that many
     * before isBinFull turns true.
     */
    protected void setChannelBinSize(int binSize) {
        ((ChannelVideoListAdapter) mAdapter).setChannelBinSize(binSize);
    }

    protected boolean isBinFull() {
        return ((ChannelVideoListAdapter) mAdapter).isBinFull();
    }

    /**
     * Read after a channel-list failure to decide whether the list is empty and the loading state
     * must be ended.
     */
    protected int getBasicItemCount() {
        return ((ChannelVideoListAdapter) mAdapter).getBasicItemCount();
    }

    protected void clearAll() {
        ((ChannelVideoListAdapter) mAdapter).clearAll();
    }

    /**
     * Retry dialog callback
     */
    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... param) {
        // Task names must match the strings passed to showRetryDialog, and the comparison ignores
        // case. A channel-list retry uses the current mNextOffset, so it asks for the same page
        // again.
        if (task.equalsIgnoreCase("loadChannelList")) {
            loadChannelList();
        }
        else if (task.equalsIgnoreCase("loadVideoList")) {
            Channel channel = (Channel) param[0];
            // param[0] is the failed channel and param[1] the bin size in both retry forms, so
            // these casts hold for single and chained retries alike.
            int channelBinSize = (Integer) param[1];
            // A retry from the chained loader resumes the chain at the failed channel. Otherwise
            // only this one channel is reloaded through the single-channel overload.
            if (param.length > 3) {
                // The chained form passes four parameters, and its copied list and index sit at
                // param[2] and param[3]. For example, a failure at index 1 of three channels
                // resumes from index 1.
                @SuppressWarnings("unchecked")
                List<Channel> channels = (List<Channel>) param[2];
                loadVideoList(channels, channelBinSize, (Integer) param[3]);
            } else {
                // A single-channel retry brings only the channel and bin size, so just that
                // channel is fetched again, with no chaining.
                loadVideoList(channel, channelBinSize);
            }
        }
    }

    /**
     * Retry dialog callback
     */
    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... param) {
        // Declining a channel-list retry only stops the swipe spinner. Declining a video-list
        // retry does nothing, and the chain stays stopped at the failed channel.
        if (task.equalsIgnoreCase("loadChannelList")) {
            // Done.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
