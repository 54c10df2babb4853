/*
 * Shows a channel's videos as a paged list in a RecyclerView, with a banner header above the list.
 * The channel comes in as a serializable intent extra. onPostCreate loads the header and the first
 * page. Each later page is asked for by the EndlessRecyclerViewAdapter that wraps the
 * AudioListAdapter, through onLoadMoreRequested. Every request uses the number of items already
 * loaded as its offset and 20 as its limit, and a page shorter than the limit stops further
 * appends. Tapping an item, or choosing open from its popup menu, starts a player chosen by
 * channel type, or sends a signed-out user to sign in. The popup can also add the video to the
 * user's playlist.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.CallableTask;
import com.torvodor.android.lib.util.TaskCallback;
import com.torvodor.android.lib.widget.SpaceDividerItemDecoration;
import com.torvodor.android.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.AudioListAdapter;
import com.torvodor.android.reader.endpoint.UserChannelSvc;
import com.torvodor.android.reader.endpoint.UserChannelSvcApi;
import com.torvodor.android.reader.endpoint.VideoSvc;
import com.torvodor.android.reader.endpoint.VideoSvcApi;
import com.torvodor.android.reader.model.Banner;
import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.UserVideo;
import com.torvodor.android.reader.model.Video;
import com.torvodor.android.reader.view.BannerControlUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * View for displaying video list.
 */
public class VideoListActivity extends BaseActivity
    implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    private static final String TAG = VideoListActivity.class.getSimpleName();
    private static final String SCREEN_NAME = "VideoList";
    /**
     * Request code used with startActivityForResult when the add-to-playlist action first needs
     * the user to sign in.
     */
    public static final int REQUEST_CODE_SIGN_IN = 30;
    /**
     * Sent as the limit of each list request and compared with each returned page's size to decide
     * whether more pages remain.
     */
    private static final int PAGE_LIMIT = 20;
    /**
     * Fallback header image, used when the channel brand has no banner entry, when the banner
     * fetch reports an error, or when filtering the banners throws.
     */
    private static final String DEFAULT_HEADER_IMAGE = "http://assets.reader.example/europa/img/ic_header_channel_tv.jpg";
    private static final Pattern PATTERN_OFFSET = Pattern.compile("offset=([0-9]+)");

    /**
     * Intent extra key under which callers pass the Channel this screen lists.
     */
    public static final String PARAM_NAME_DATA = "data";

    private Channel mChannel;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private AudioListAdapter mAdapter;
    private EndlessRecyclerViewAdapter mEndlessAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Parses the banner JSON inside loadHeader's background callable.
     */
    private Gson mGson = new Gson();


    /**
     * Both branches use the secured service URL. A signed-in session gets the three-argument
     * VideoSvc.init with true, and any other session gets the two-argument form.
     */
    static private VideoSvcApi getVideoServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        VideoSvcApi svcApi;
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            svcApi = VideoSvc.init(context, apiSvcUrl, true);
        } else {
            svcApi = VideoSvc.init(context, apiSvcUrl);
        }
        return svcApi;
    }

    static private UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserChannelSvcApi svcApi = null;
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            svcApi = UserChannelSvc.init(context, apiSvcUrl);
        }
        return svcApi;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_list);

        // See if activity was started with an intent
        Intent intent = getIntent();
        // Null when the activity is started without a channel extra.
        mChannel = (Channel) intent.getSerializableExtra(PARAM_NAME_DATA);
        if (mChannel != null) {
            Log.d(TAG, "*** channel: " + mChannel.getName());
        } else {
            Log.d(TAG, "*** channel: " + mChannel);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            if (mChannel != null) {
                actionBar.setTitle(mChannel.getName());
            }
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Raises the progress bar above its siblings so the list does not cover it.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SpaceDividerItemDecoration(20));
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new AudioListAdapter(getApplicationContext());
        mAdapter.setOnItemClickListener(mItemClickListener);

        // The endless adapter wraps mAdapter, shows item_loading as its loading row, and calls
        // this activity back through onLoadMoreRequested when it wants another page.
        mEndlessAdapter = new EndlessRecyclerViewAdapter(getApplicationContext(),
                mAdapter, this /* RequestToLoadMoreListener */, R.layout.item_loading, true);
        mRecyclerView.setAdapter(mEndlessAdapter);

        // Passes false, the same value loadVideoList passes after a short page. The first page is
        // then requested explicitly from onPostCreate rather than by the endless adapter.
        mEndlessAdapter.onDataReady(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(TAG, "*** onPostCreate");
        super.onPostCreate(savedInstanceState);

        // The brand map's "banner" value is treated as the URL of a JSON banner list; without that
        // key the default image is used at once.
        Map<String, Object> brand = mChannel.getBrand();
        if (brand != null && brand.containsKey("banner")) {
            String bannerUrl = (String) brand.get("banner");
            loadHeader(bannerUrl);
        } else {
            mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
        }

        // The adapter is still empty here, so this first request goes out with offset 0.
        loadVideoList(mChannel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar gets an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "*** onResume()");

        // set screen name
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
    protected void onDestroy() {
        Log.d(TAG, "*** onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLoadMoreRequested() {
        loadVideoList(mChannel);
    }

    /**
     * Clearing the adapter resets the item count, so the next load computes offset 0 and the list
     * refills from the start.
     */
    public void loadList() {
        mAdapter.clearAll();
        mEndlessAdapter.restartAppending();
    }

    private void loadVideoList(final Channel channel) {
        VideoSvcApi svc = getVideoServiceEndpoint(getApplicationContext());
        if (svc == null) {
            // No request is made and no error is shown if no endpoint was built.
            return;
        }

        UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;
        // Signed-out requests send a null user id and a null device id.
        if (userSession.isSignedIn()) {
            User user = userSession.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        }
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        // The offset is the number of videos already held. For example, after two full pages of 20
        // the adapter holds 40, so the next request asks for items from offset 40.
        int offset = mAdapter.getBasicItemCount();
        Log.d(TAG, "*** onLoadMoreRequested: offset = " + offset);

        boolean isItemMapping = channel.isItemMapping();
        Call<List<Video>> call = svc.getVideoList(
                userId, deviceId, channel.getId(), isItemMapping, PAGE_LIMIT, offset);
        call.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    List<Video> videos = response.body();
                    mAdapter.addItems(videos);
                    int videoSize = videos.size();
                    Log.d(TAG, "*** onLoadMoreRequested: fetched video size = " + videoSize);
                    // A full page of 20 passes true and keeps appending. A page of, for example, 7
                    // passes false, which ends the list.
                    if (videoSize < PAGE_LIMIT) {
                        mEndlessAdapter.onDataReady(false);
                    } else {
                        mEndlessAdapter.onDataReady(true);
                    }
                } else {
                    int statusCode = response.code();
                    String errorMsg = statusCode + " - " + response.message();
                    String strErrorBody = null;
                    ResponseBody errorBody;
                    try {
                        errorBody = response.errorBody();
                        // The error body is read once and kept in strErrorBody for both the log
                        // and the retry dialog; if reading throws IOException it stays null.
                        strErrorBody = errorBody.string();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
                    } catch (IOException e) {
                        // ignore
                    }
                    // The task name "loadVideoList" and the channel are handed to the retry dialog
                    // and come back to onRetryDialogPositiveClick. The toast appears only when no
                    // dialog was shown.
                    boolean showDialog = showRetryDialog(statusCode, response.message(),
                            strErrorBody, "loadVideoList", channel);
                    if (!showDialog) {
                        Toast.makeText(VideoListActivity.this,
                                "Unable to fetch the video list: " + errorMsg,
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                boolean showDialog = showRetryDialog(t, "loadVideoList", channel);
                if (!showDialog) {
                    // No network connection or unhandled error
                    int itemCount = mAdapter.getItemCount();
                    // With no items loaded, the endless adapter is told no more data is coming, as
                    // after a short page, so it does not keep showing the loading row for an empty
                    // list.
                    if (itemCount == 0) {
                        mEndlessAdapter.onDataReady(false);
                    }
                    Toast.makeText(VideoListActivity.this,
                            "Unable to fetch the video list.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The user is read from the session without a signed-in check, so callers must only call this
     * for a signed-in session, as the popup menu does. The UserVideo combines the user's id and
     * name with the video's id, channel id and channel type.
     */
    private void addVideoToMyPlaylist(Video video) {
        VideoSvcApi svc = getVideoServiceEndpoint(getApplicationContext());
        UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
        User user = userSession.getUser(getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        // Prepare user video
        UserVideo userVideo = new UserVideo();
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());

        // With no endpoint nothing is sent and no toast appears.
        if (svc != null) {
            Call<String> call = svc.insertUserVideo(userId, deviceId, userVideo);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String s = response.body();
                        // On success a broadcast with this action is sent before the success
                        // toast, letting other components react to the added video.
                        Intent intent = new Intent("com.torvodor.android.reader.ACTION_ADD_TO_MY_VIDEO");
                        sendBroadcast(intent);

                        Toast.makeText(VideoListActivity.this,
                                R.string.msg_success_add_video_to_playlist,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        ResponseBody errorBody;
                        try {
                            errorBody = response.errorBody();
                            // Reading the error body here only feeds the log; an IOException skips
                            // the log line, but the failure toast still shows.
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException e) {
                            // ignore
                        }

                        Toast.makeText(VideoListActivity.this,
                                R.string.msg_fail_add_video_to_playlist,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    Toast.makeText(VideoListActivity.this,
                            R.string.msg_fail_add_video_to_playlist,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    // *****************************************************************************************
    // Inner classes
    // *****************************************************************************************

    AudioListAdapter.OnItemClickListener mItemClickListener = new AudioListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            final UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();

            // A null session falls through to the else branch and plays the video, the same as a
            // signed-in one.
            if (userSession != null && !userSession.isSignedIn()) {
                Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                startActivity(intent);
            } else {
                Video video = mAdapter.getItem(position);
                if (video != null) {
                    // Channel type 2 opens the YouTube player and 3 the default player. Any other
                    // type opens nothing, but the click is still tracked below, labelled with the
                    // video id.
                    if (video.getChannelType() == 2) {
                        // YouTube player
                        Intent intent = new Intent(getApplicationContext(), YouTubePlayerActivity.class);
                        intent.putExtra("data", video);
                        startActivity(intent);
                    } else if (video.getChannelType() == 3) {
                        // Default video player
                        Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                        intent.putExtra("data", video);
                        startActivity(intent);
                    }

                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(SCREEN_NAME)
                            .setAction("onItemClick")
                            .setLabel(video.getId())
                            .build());
                }
            }
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            Video item = mAdapter.getItem(position);
            // instanceof is false for null, so the popup opens only when the position holds a
            // video.
            if (item instanceof Video) {
                showPopupMenu(view, position);
            }
        }
    };

    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... params) {
        if (task.equalsIgnoreCase("loadVideoList")) {
            Channel channel = (Channel) params[0];
            loadVideoList(channel);
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... params) {
        // Do nothing
    }

    private void showPopupMenu(View view, final int position) {
        // Captured as final so the menu listener acts on the video that was at this position when
        // the popup opened.
        final Video video = mAdapter.getItem(position);
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_video, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;

                UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();

                switch (item.getItemId()) {
                    case R.id.action_open:
                        // Opens the same player choice as a direct tap, but the tracking event
                        // uses the video title as its label instead of the id.
                        if (userSession != null && !userSession.isSignedIn()) {
                            Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                            startActivity(intent);
                        } else {
                            if (video.getChannelType() == 2) {
                                // YouTube player
                                Intent intent = new Intent(getApplicationContext(), YouTubePlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            } else if (video.getChannelType() == 3) {
                                // Default video player
                                Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            }
                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("onVideoItemClick")
                                    .setLabel(video.getTitle())
                                    .build());
                        }
                        handled = true;
                        break;

                    case R.id.action_add_to_my_playlist:
                        if (userSession != null && !userSession.isSignedIn()) {
                            Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                            // A signed-out user is sent to sign in for a result under
                            // REQUEST_CODE_SIGN_IN, with the chosen position as an extra; nothing
                            // is added to the playlist on this path.
                            intent.putExtra("position", position);
                            startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                        } else {
                            addVideoToMyPlaylist(video);
                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("addToMyVideoPlaylist")
                                    .setLabel(video.getTitle())
                                    .build());
                        }
                        handled = true;
                        break;
                }

                // Menu ids other than open and add-to-playlist return false, leaving the click
                // unhandled.
                return handled;
            }
        });

        popup.show();
    }

    // *****************************************************************************************
    // About header banner
    // *****************************************************************************************
    private void loadHeader(final String url) {
        Log.d(TAG, "*** header url = " + url);
        // A null or blank URL returns without setting any header, not even the default image.
        if (url == null || url.trim().equals("")) {
            return;
        }

        // The callable fetches and parses the banner list off the main thread, and the callback
        // receives either the parsed list or the exception.
        CallableTask.invoke(new Callable<List<Banner>>() {
            @Override
            public List<Banner> call() throws Exception {
                // A TypeToken is needed because List<Banner>.class would lose the element type,
                // and Gson would then not build Banner objects.
                Type type = new TypeToken<List<Banner>>() {}.getType();
                List<Banner> pages = mGson.fromJson(AndroidUtil.readUrl(url), type);
                return pages;
            }
        }, new TaskCallback<List<Banner>>() {
            @Override
            public void success(List<Banner> result) {
                displayHeader(result);
            }

            @Override
            public void error(Exception e) {
                Log.e(TAG, e.getMessage(), e);
                mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
            }
        });
    }

    /**
     * Keeps only the banners that BannerControlUtil reports as available. If none remain, the
     * header is left unchanged. Any exception, including a null list reaching the loop, falls back
     * to the default image.
     */
    private void displayHeader(List<Banner> pages) {
        try {
            List<Banner> availablePages = new ArrayList<>();

            for (Banner page: pages) {
                Log.d(TAG, "**** page = " + page.getBackground());
                // Filter visible page
                if (BannerControlUtil.available(getApplicationContext(), null, page)) {
                    availablePages.add(page);
                }
            }

            if (availablePages.size() > 0) {
                mAdapter.setHeader(availablePages);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);

            mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
        }
    }

}
