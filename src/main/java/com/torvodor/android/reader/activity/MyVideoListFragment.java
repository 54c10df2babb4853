/*
 * Shows the signed-in user's saved videos as a paged list and lets the user play or delete
 * entries. onCreateView wraps a MyVideoListAdapter in an EndlessRecyclerViewAdapter and starts the
 * first load. Later pages arrive through onLoadMoreRequested, and every load goes through
 * loadVideoList. That method asks VideoSvcApi for up to PAGE_LIMIT videos, starting at the
 * adapter's current count, and tells the endless adapter whether to keep asking. Tapping a row
 * opens a player chosen by channel type, and the row's popup menu offers open and a confirmed
 * delete; a failed load hands off to the base class's retry dialog, whose positive click runs
 * loadVideoList again.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.SimpleDividerItemDecoration;
import com.torvodor.android.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.MyVideoListAdapter;
import com.torvodor.android.reader.endpoint.VideoSvc;
import com.torvodor.android.reader.endpoint.VideoSvcApi;
import com.torvodor.android.reader.model.Folder;
import com.torvodor.android.reader.model.Video;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyVideoListFragment extends BaseFragment implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    private static final String SCREEN_NAME = "MyVideoList";

    private static final String TAG = MyVideoListFragment.class.getSimpleName();

    private static final Pattern PATTERN_OFFSET = Pattern.compile("offset=([0-9]+)");

    /**
     * Page size, used both as the request limit and as the test for whether more pages exist: a
     * reply shorter than this ends paging.
     */
    private static final int PAGE_LIMIT = 20;

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private MyVideoListAdapter mAdapter;
    private EndlessRecyclerViewAdapter mEndlessAdapter;

    private FolderListPopupWindow mPopupWindowFolders;

    private boolean mIsShowingPopupWindowFolders = false;
    /**
     * Starts at 0, so the non-negative check in loadListOnAdd passes unless this is set below
     * zero.
     */
    private int mSelectedFolderPosition = 0;
    /**
     * Null means no folder is selected, which makes loadListOnAdd reload for any folder id.
     */
    private Folder mSelectedFolder = null;

    public MyVideoListFragment() {
    }

    /**
     * Builds the menu for the row at the given adapter position. The video is read once here and
     * captured by the listener, so the menu acts on that video even if the list changes while the
     * menu is open.
     */
    private void showPopupMenu(View view, final int position) {
        final Video video = mAdapter.getItem(position);

        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_user_video, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Stays true for the two handled items so the click is consumed; any other item
                // returns false and is left to other handlers.
                boolean canInterceptClick = true;

                UserSession userSession =
                        UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

                switch(item.getItemId()) {
                    case R.id.action_open:
                        // Only a non-null session that is not signed in is sent to AuthActivity; a
                        // null session falls through to playback.
                        if ( (userSession != null) && (!userSession.isSignedIn()) ) {
                            Intent loginIntent = new Intent(getActivity(), AuthActivity.class);
                            startActivity(loginIntent);
                        } else {

                            // Channel type 2 opens YouTubePlayerActivity and 3 opens
                            // VideoPlayerActivity, each with the video under the "data" extra. Any
                            // other type opens nothing, but the analytics event below is still
                            // sent.
                            if (video.getChannelType() == 2) {
                                Intent intent = new Intent(getActivity(), YouTubePlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            } else if (video.getChannelType() == 3) {
                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            }

                            getTracker().send(new HitBuilders.EventBuilder()
                                                    .setCategory(SCREEN_NAME)
                                                    .setAction("onVideoItemClick")
                                           .setLabel(video.getTitle())
                                                    .build()
                            );
                        }

                        break;

                    case R.id.action_delete_from_my_playlist:
                        // The event is recorded when the dialog is shown, before the user
                        // confirms, so it counts delete attempts rather than completed deletes.
                        showDeleteVideoConfirmDialog(video);

                        getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory(SCREEN_NAME)
                                        .setAction("deleteVideoFromMyPlaylist")
                                        .setLabel(video.getTitle())
                                        .build()
                        );
                        break;

                    default:
                        canInterceptClick = false;
                }

                return canInterceptClick;
            }
        });
        popup.show();
    }

    /**
     * Deletion runs only from the positive button; cancel just closes the dialog and nothing is
     * sent to the server.
     */
    private void showDeleteVideoConfirmDialog(final Video video) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_confirm_delete);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteVideoFromMyPlaylist(video);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the video service against the secured service URL. A signed-in session gets the
     * three-argument VideoSvc.init with true, and any other session gets the two-argument form.
     * Callers treat a null result as no service and send no request.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String serviceEndpoint = AndroidUtil.getSecuredServiceUrl(context);
        VideoSvcApi svc;

        UserSession userSession =
                UserSessionManager.getInstance(context).getSession();
        if (userSession.isSignedIn()) {
            svc = VideoSvc.init(context, serviceEndpoint, true);
        } else {
            svc = VideoSvc.init(context, serviceEndpoint);
        }

        return svc;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_video_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Raised above its sibling views so the spinner is not drawn behind the list.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
                getResources().getDrawable(R.drawable.line_divider)));

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MyVideoListAdapter(getActivity().getApplicationContext());
        mAdapter.setOnItemClickListener(mItemClickListener);

        // The endless wrapper gets the video adapter, this fragment as its load-more listener and
        // the item_loading layout. The RecyclerView is given this wrapper, not the video adapter
        // directly.
        mEndlessAdapter = new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(),
                mAdapter, this, R.layout.item_loading, true);
        mRecyclerView.setAdapter(mEndlessAdapter);
        // Passes false before anything is fetched. The first page is then requested directly by
        // the call below instead of waiting for onLoadMoreRequested.
        mEndlessAdapter.onDataReady(false);

        loadVideoList();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "*** onResume()");
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "*** onPause()");
        // Hides the progress bar so it is not left showing while the fragment is paused.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMoreRequested() {
        // Each load-more request fetches the next page. The offset comes from how many items the
        // adapter already holds, so no page counter is kept here.
        loadVideoList();
    }

    /**
     * Reloads from the start after a video was added to a folder, but only when the add could
     * affect this list. That is the case when no folder is selected, when the selected folder has
     * no id, or when its id matches folderId. For example, with mSelectedFolder null, any folderId
     * triggers loadList.
     */
    public void loadListOnAdd(Long folderId) {
        if (mSelectedFolderPosition >= 0) {
            if ((mSelectedFolder == null) || (mSelectedFolder.getId() == null) ||
                    (mSelectedFolder.getId().equals(folderId)) || (mSelectedFolder.getId() == folderId)) {

                loadList();
            }
        }
    }

    /**
     * Empties the adapter first so that a following load starts at the first page, then restarts
     * appending on the endless adapter.
     */
    public void loadList() {
        mAdapter.clearAll();
        mEndlessAdapter.restartAppending();
    }

    /**
     * Fetches one page of the user's videos and appends it. Returns without a request when no
     * service could be built or no user is found.
     */
    private void loadVideoList() {
        VideoSvcApi svc = getVideoServiceEndpoint(getActivity().getApplicationContext());
        if (svc == null) {
            return;
        }

        Long userId = null;
        String deviceId = null;

        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

        // A signed-out user gets no request. The endless adapter is told false through a Handler
        // post on the current thread's looper, so that call runs after the current call returns
        // instead of inside it.
        if ( !userSession.isSignedIn() ) {
            Log.d(TAG, "*** loadVideoList: isSignedIn? = " + userSession.isSignedIn());

            Handler handler = new Handler();
            final Runnable refreshTask = new Runnable() {
                public void run() {
                    mEndlessAdapter.onDataReady(false);
                }
            };
            handler.post(refreshTask);

            return;
        }

        User user = userSession.getUser(getActivity().getApplicationContext());
        if (user == null) return;

        userId = user.getId();
        // The device id comes from the user's device record and is sent with the user id on every
        // list request.
        deviceId = user.getUserDevice().getDeviceId();
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId) );

        String filterType = "video";
        String sortOrder = "default";
        // Fixed filters: videos only, default order, and a null folder so no folder narrows the
        // list.
        Long folderId = null; // no folder filter
        int limit = PAGE_LIMIT;
        // The adapter's basic item count is the offset. With 40 items loaded, the request asks for
        // up to 20 videos starting at offset 40.
        int offset = mAdapter.getBasicItemCount();
        Log.d(TAG, "*** onLoadMoreRequested: offset = " + offset);

        Call<List<Video>> call = svc.getUserVideoList(userId, deviceId,
                filterType, folderId, sortOrder, limit, offset);

        call.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    List<Video> videos = response.body();

                    // Items are appended before the page size is checked, so a short last page is
                    // still shown.
                    mAdapter.addItems(videos);

                    int fetchedVideoSize = videos.size();
                    Log.d(TAG, "*** onLoadMoreRequested: fetched video size = " + fetchedVideoSize);

                    // A page shorter than PAGE_LIMIT, such as 13 videos, passes false and ends
                    // paging. Exactly 20 passes true, so a last page that happens to hold 20 still
                    // leaves paging open.
                    if (fetchedVideoSize < PAGE_LIMIT) {
                        mEndlessAdapter.onDataReady(false);
                    } else {
                        mEndlessAdapter.onDataReady(true);
                    }

                } else {
                    // The response is not successful
                    int statusCode = response.code();
                    String reason = response.message();
                    String errMessage = statusCode + " - " + reason;
                    String strErrorBody = null;

                    // A failed read of the error body is ignored and leaves strErrorBody null,
                    // which is still passed to the retry dialog.
                    try {
                        ResponseBody errorBody = response.errorBody();
                        strErrorBody = errorBody.string();
                        Log.e(TAG, "*** RetrofitError: " + errMessage + ": " + strErrorBody);
                    } catch (IOException e) {
                    }

                    // The task name "loadVideoList" is what onRetryDialogPositiveClick matches to
                    // run this load again. The toast appears only when showRetryDialog returns
                    // false, and getActivity() is checked because the callback can arrive after
                    // the fragment has left its activity.
                    if (!showRetryDialog(statusCode, response.message(), strErrorBody, "loadVideoList")) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Unable to fetch the video list: " + errMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Handle the error
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // When no retry dialog is shown and the adapter holds nothing, false is passed so
                // paging stops. With items already listed, the endless adapter is left as it is.
                if (!showRetryDialog(t, "loadVideoList")) {
                    int itemCount = mAdapter.getItemCount();
                    if (itemCount == 0) {
                        mEndlessAdapter.onDataReady(false);
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Asks the server to delete the video for this user and device, then updates the list from the
     * reply.
     */
    private void deleteVideoFromMyPlaylist(final Video video) {
        VideoSvcApi svc = getVideoServiceEndpoint(getActivity().getApplicationContext());

        UserSession userSession =
                UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        if (svc != null) {
            Call<String> call = svc.deleteUserVideo(userId, deviceId, video.getId());
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String data = response.body();

                        // The local row is removed only after the server reports success.
                        mAdapter.remove(video);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    R.string.msg_success_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // The response is not successful
                        int statusCode = response.code();
                        String errMessage = statusCode + " - " + response.message();
                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errMessage + ": " + errorBody.string());
                        } catch (IOException e) {
                        }


                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    R.string.msg_fail_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
                        }

                        // Nothing is removed on failure; the list is redrawn as it stands.
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Handle the error
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                R.string.msg_fail_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
                    }

                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Handles row taps and row menu taps from the adapter. A tap plays the video by channel type,
     * using the same rule as the menu's open item but without the sign-in check. It logs the video
     * id as the event label, where the menu path logs the title.
     */
    MyVideoListAdapter.OnItemClickListener mItemClickListener = new MyVideoListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Video video = mAdapter.getItem(position);
            // A position that yields no video does nothing, including no analytics event.
            if (video != null) {

                if (video.getChannelType() == 2) {
                    Intent intent = new Intent(getActivity(), YouTubePlayerActivity.class);
                    intent.putExtra("data", video);
                    startActivity(intent);
                } else if (video.getChannelType() == 3) {
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.putExtra("data", video);
                    startActivity(intent);
                }

                getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("onItemClick")
                                .setLabel(video.getId())
                                .build()
                );
            }
        }

        @Override
        public void onPopupMenuClick(View v, int position) {
            // Only positions holding a Video get a menu; other item kinds are ignored.
            Object item = mAdapter.getItem(position);

            if (item instanceof Video) {
                showPopupMenu(v, position);
            }
        }
    };


    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... param) {
        if (task.equalsIgnoreCase("loadVideoList")) {
            loadVideoList();
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... param) {
    }


}
