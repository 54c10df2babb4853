/*
 * Shows one channel's items as a paged list in an endless RecyclerView, with a banner header at
 * the top. The Channel comes in as a serializable intent extra. onPostCreate loads the header and
 * the first page. Each later page comes from the endless adapter's load-more callback, which calls
 * loadVideoList again with the current item count as the offset. A page shorter than PAGE_LIMIT
 * turns further loading off. Item taps and popup actions send signed-out users to AuthActivity,
 * audio items open AudioPlayerActivity, and failed list loads can be retried through the base
 * activity's retry dialog, which calls back into onRetryDialogPositiveClick.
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
import retrofit2.Response;

public class AudioListActivity extends BaseActivity implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    /**
     * Intent extra key used twice: to read the incoming Channel here, and to pass the chosen Video
     * on to AudioPlayerActivity.
     */
    public static final String PARAM_NAME_DATA = "data";

    private static final String TAG = AudioListActivity.class.getSimpleName();
    private static final String SCREEN_NAME = "AudioList";

    private static final Pattern PATTERN_OFFSET = Pattern.compile("offset=([0-9]+)");

    private static final String DEFAULT_HEADER_IMAGE = "http://assets.media-cdn.example/europa/img/ic_header_channel_radio.jpg";

    /**
     * Sent to the service as the page limit; a response with fewer items than this is taken as the
     * last page.
     */
    private static final int PAGE_LIMIT = 20;

    /**
     * Request code for the sign-in screen started from the popup menu's add-to-playlist action.
     */
    public static final int REQUEST_CODE_SIGN_IN = 31;

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private AudioListAdapter mAdapter;
    /**
     * Wraps mAdapter and adds a loading row; its onDataReady flag decides whether more load-more
     * requests follow.
     */
    private EndlessRecyclerViewAdapter mEndlessAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Used inside the background callable in loadHeader to parse the banner JSON list.
     */
    private Gson mGson = new Gson();

    /**
     * Read from the intent in onCreate; every page request and every retry uses its id and
     * item-mapping flag.
     */
    private Channel mChannel;

    /**
     * Builds the video service client for the secured service URL, passing the extra true argument
     * only when the current session is signed in.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            return VideoSvc.init(context, apiSvcUrl, true);
        }
        else {
            return VideoSvc.init(context, apiSvcUrl);
        }
    }

    private static UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            return UserChannelSvc.init(context, apiSvcUrl);
        }
        else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        // getSerializableExtra gives null when the extra is absent; the null branch below only
        // logs and leaves the title unset.
        mChannel = (Channel) getIntent().getSerializableExtra(PARAM_NAME_DATA);
        if (mChannel != null) {
            Log.d(TAG, "*** channel: " + mChannel.getName());
        }
        else {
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
        // Brings the spinner forward so it is drawn over the list rather than hidden under it.
        mProgressBar.bringToFront();

        // Setup RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SpaceDividerItemDecoration(20));
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new AudioListAdapter(getApplicationContext());
        mAdapter.setOnItemClickListener(mItemClickListener);

        // The endless adapter gets the wrapped adapter, this activity as its load-more listener,
        // and the layout for the loading row.
        mEndlessAdapter =
                new EndlessRecyclerViewAdapter(getApplicationContext(), mAdapter, this,
                        R.layout.item_loading, true);
        mRecyclerView.setAdapter(mEndlessAdapter);

        // Appending starts switched off, so no page is requested until onPostCreate asks for the
        // first one explicitly; that response turns appending on again if a full page arrives.
        mEndlessAdapter.onDataReady(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(TAG, "*** onPostCreate");
        super.onPostCreate(savedInstanceState);

        // A brand map with a banner entry gives the URL of a JSON banner list; without that entry
        // the header falls back to the default image.
        Map<String, Object> brand = mChannel.getBrand();
        if (brand != null && brand.containsKey("banner")) {
            String bannerUrl = (String) brand.get("banner");
            loadHeader(bannerUrl);
        }
        else {
            mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
        }

        // The first request uses offset 0 because the adapter is still empty at this point.
        loadVideoList(mChannel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items and only the
        // home button acts.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow simply closes this screen.
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "*** onResume()");

        // Sets the screen name before sending the view hit, so each resume is recorded under
        // SCREEN_NAME.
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
        // Each load-more request reuses the stored channel; the offset comes from how many items
        // are already shown.
        loadVideoList(mChannel);
    }

    /**
     * Empties the list and restarts appending, so the endless adapter asks for pages again
     * starting from offset 0.
     */
    public void loadList() {
        mAdapter.clearAll();
        mEndlessAdapter.restartAppending();
    }

    private void loadVideoList(Channel channel) {
        VideoSvcApi svc = getVideoServiceEndpoint(getApplicationContext());

        if (svc != null) {
            UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
            // userId and deviceId stay null for a signed-out session and are sent to the service
            // as null.
            Long userId = null;
            String deviceId = null;
            if (userSession.isSignedIn()) {
                User user = userSession.getUser(getApplicationContext());
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }

            final Long fUserId = userId;
            final String fDeviceId = deviceId;

            Log.d(TAG, String.format("*** userId = %s, deviceId = %s", fUserId, fDeviceId));

            // The offset is the adapter's basic item count. For example, after two full pages of
            // 20 it is 40, so the next request asks for items 40 onward.
            final int offset = mAdapter.getBasicItemCount();
            Log.d(TAG, "*** onLoadMoreRequested: offset = " + offset);

            final boolean isItemMapping = channel.isItemMapping();

            Call<List<Video>> call = svc.getVideoList(fUserId, fDeviceId,
                    channel.getId(), isItemMapping, PAGE_LIMIT, offset);
            call.enqueue(new retrofit2.Callback<List<Video>>() {
                @Override
                public void onResponse(Response<List<Video>> response) {
                    if (response.isSuccess()) {
                        final List<Video> videos = response.body();

                        // Items are appended before the more-data flag is set, so the loading row
                        // is replaced by the new rows.
                        mAdapter.addItems(videos);

                        int videoSize = videos.size();
                        Log.d(TAG, "*** onLoadMoreRequested: fetched video size = " + videoSize);

                        // For example, 20 results keep appending on, while 13 switch it off. A
                        // last page of exactly 20 causes one more request, whose shorter reply
                        // then stops loading.
                        if (videoSize < PAGE_LIMIT) {
                            mEndlessAdapter.onDataReady(false);
                        } else {
                            mEndlessAdapter.onDataReady(true);
                        }
                    } else {
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        String strErrorBody = null;
                        // The error body is read once for the log; if reading fails, strErrorBody
                        // stays null and the retry dialog is still offered.
                        try {
                            ResponseBody errorBody = response.errorBody();
                            strErrorBody = errorBody.string();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
                        } catch (IOException ignored) {
                        }

                        // The task name and channel passed here come back to
                        // onRetryDialogPositiveClick when the user retries. The toast appears only
                        // when no retry dialog is shown.
                        boolean willRetry = showRetryDialog(statusCode, response.message(), strErrorBody,
                                "loadVideoList", channel);
                        if (!willRetry) {
                            Toast.makeText(AudioListActivity.this, "Unable to fetch the video list: " + errorMsg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    boolean willRetry = showRetryDialog(t, "loadVideoList", channel);
                    if (!willRetry) {
                        // Appending is switched off only when the adapter is empty; if items are
                        // already shown, the flag is left as it was.
                        int itemCount = mAdapter.getItemCount();
                        if (itemCount == 0) {
                            mEndlessAdapter.onDataReady(false);
                        }

                        Toast.makeText(AudioListActivity.this, "Unable to fetch the video list.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void showPopupMenu(View view, final int position) {
        // The item is read before the menu is built, so the listener below acts on the row that
        // was tapped.
        final Video video = mAdapter.getItem(position);

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_video, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;

                UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();

                switch (item.getItemId()) {
                    case R.id.action_add_to_my_playlist:
                        // Only a non-null, signed-out session is sent to sign in; a null session
                        // falls through to the add branch.
                        if (userSession != null && !userSession.isSignedIn()) {
                            Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                            intent.putExtra("position", position);
                            // The tapped position goes with the sign-in request as an extra.
                            startActivityForResult(intent, REQUEST_CODE_SIGN_IN);

                        } else {
                            addVideoToMyPlaylist(video);

                            getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("addToMyVideoPlaylist")
                                .setLabel(video.getTitle()).build());
                        }

                        break;
                    case R.id.action_open:
                        if (userSession != null && !userSession.isSignedIn()) {
                            Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                            startActivity(intent);
                        } else {
                            // channel type 4: audio
                            if (video.getChannelType() == 4) {
                                Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
                                intent.putExtra(PARAM_NAME_DATA, video);
                                startActivity(intent);
                            }

                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("onAudioItemClick")
                                    .setLabel(video.getTitle()).build());
                        }
                        break;

                    default:
                        handled = false;
                }

                return handled;
            }
        });

        popup.show();
    }

    AudioListAdapter.OnItemClickListener mItemClickListener = new AudioListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();

            // A signed-out user is sent to sign in, and the tap is not recorded.
            if (userSession != null && !userSession.isSignedIn()) {
                Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                startActivity(intent);
            }
            else {
                Video video = mAdapter.getItem(position);

                if (video != null) {
                    // channel type 4: audio
                    if (video.getChannelType() == 4) {
                        Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
                        intent.putExtra(PARAM_NAME_DATA, video);
                        startActivity(intent);
                    }

                    // This event is labelled with the video id, while the popup actions use the
                    // title.
                    getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(SCREEN_NAME)
                        .setAction("onItemClick")
                        .setLabel(video.getId()).build());
                }
            }
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            Video video = mAdapter.getItem(position);
            // The instanceof check also rejects null, so no popup is built for a missing item.
            if (video instanceof Video) {
                showPopupMenu(view, position);
            }
        }
    };

    /**
     * Needs a signed-in session, because it reads the user's id and device id. It builds a
     * UserVideo from the user and the video and posts it to the service.
     */
    private void addVideoToMyPlaylist(Video video) {
        VideoSvcApi svc = getVideoServiceEndpoint(getApplicationContext());

        UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
        User user = userSession.getUser(getApplicationContext());

        final long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();

        final UserVideo userVideo = new UserVideo();
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());

        if (svc != null) {
            Call<String> call = svc.insertUserVideo(userId, deviceId, userVideo);
            call.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String s = response.body();
                        // On success the response body is ignored, and this action is broadcast so
                        // that any registered receiver can react to the new playlist entry.
                        Intent intent = new Intent("com.torvodor.android.reader.ACTION_ADD_TO_MY_AUDIO");
                        sendBroadcast(intent);

                        Toast.makeText(AudioListActivity.this, R.string.msg_success_add_video_to_playlist,
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();

                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ignored) {
                        }

                        Toast.makeText(AudioListActivity.this,
                                R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    Toast.makeText(AudioListActivity.this, R.string.msg_fail_add_video_to_playlist,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... param) {
        // The name is matched without regard to case against the task string given to
        // showRetryDialog; param[0] is the Channel passed there.
        if (task.equalsIgnoreCase("loadVideoList")) {
            Channel channel = (Channel) param[0];
            loadVideoList(channel);
        }
    }

    /**
     * Declining the retry does nothing, so the list stays as it is.
     */
    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... param) {
    }

    private void loadHeader(final String url) {
        Log.d(TAG, "*** header url = " + url);

        // For a null or blank URL nothing is loaded and the header is left unset; the default
        // image is used only on error paths.
        if (url != null && !url.trim().equals("")) {

            // Runs inside CallableTask: the URL's text is read and parsed as a banner list. The
            // TypeToken keeps the generic List<Banner> type for Gson.
            Callable<List<Banner>> callable = new Callable<List<Banner>>() {
                @Override
                public List<Banner> call() throws Exception {
                    Type type = new TypeToken<List<Banner>>() { }.getType();
                    return mGson.fromJson(AndroidUtil.readUrl(url), type);
                }
            };

            TaskCallback<List<Banner>> callback = new TaskCallback<List<Banner>>() {
                @Override
                public void success(List<Banner> result) {
                    displayHeader(result);
                }

                @Override
                public void error(Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
                }
            };

            // On success the parsed banners go to displayHeader; on any exception the default
            // header image is set.
            CallableTask.invoke(callable, callback);
        }

    }

    /**
     * Keeps only the banners that BannerControlUtil.available accepts. If none pass, the header is
     * not changed. A null list makes the loop throw, and the catch then falls back to the default
     * image.
     */
    private void displayHeader(List<Banner> pages) {
        try {

            List<Banner> availablePages = new ArrayList<>();
            for (Banner page : pages) {
                if (BannerControlUtil.available(getApplicationContext(), null, page)) {
                    availablePages.add(page);
                }
            }

            if (availablePages.size() > 0) {
                mAdapter.setHeader(availablePages);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
        }
    }

}
