/*
 * Shows the signed-in user's audio items in a paged list that fetches more rows as the user
 * scrolls, and lets the user open or remove an item. onCreateView wraps the base
 * MyAudioListAdapter in an EndlessRecyclerViewAdapter, and that wrapper calls onLoadMoreRequested,
 * which runs loadVideoList to fetch the next page. Each page starts at an offset equal to the rows
 * already held, and the page's size, passed to onDataReady, decides whether more pages are asked
 * for. Row clicks and a per-row popup menu either start the audio player or open a confirm dialog,
 * which deletes the item on the server and then removes it from the adapter. A failed load can go
 * through the base fragment's retry dialog, whose positive answer comes back to
 * onRetryDialogPositiveClick.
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
import com.torvodor.android.reader.adapter.MyAudioListAdapter;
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

public class MyAudioListFragment extends BaseFragment
        implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    private static final String SCREEN_NAME = "MyAudioList";

    private static final String TAG = MyAudioListFragment.class.getSimpleName();
    /**
     * Rows asked for in each request; a reply with fewer rows than this is taken as the last page
     * and ends further load requests.
     */
    private static final int PAGE_LIMIT = 20;

    private static final Pattern PATTERN_OFFSET = Pattern.compile("offset=([0-9]+)");

    private FolderListPopupWindow mPopupWindowFolders;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private MyAudioListAdapter mAdapter;
    private EndlessRecyclerViewAdapter mEndlessAdapter;

    /**
     * With these start values (position 0, no folder), loadListOnAdd passes both of its checks and
     * reloads for any folder id until they are changed.
     */
    private boolean mIsShowingPopupWindowFolders = false;
    private int mSelectedFolderPosition = 0;
    private Folder mSelectedFolder = null;

    /**
     * Click handlers given to the base adapter in onCreateView; the positions they receive are
     * looked up in mAdapter, not in the endless wrapper.
     */
    MyAudioListAdapter.OnItemClickListener mItemClickListener = new MyAudioListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            final Video video = mAdapter.getItem(position);

            if (video != null) {
                // Only channel type 4 starts the audio player; a row of any other type opens
                // nothing but is still sent to analytics below.
                if (video.getChannelType() == 4) {
                    // Start AudioPlayerActivity
                    Intent intent = new Intent(getActivity(), AudioPlayerActivity.class);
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

        @Override
        public void onPopupMenuClick(final View view, final int position) {
            Object o = mAdapter.getItem(position);
            // The menu appears only when the row holds a Video; a null item fails the instanceof
            // test, so no menu is shown.
            if (o instanceof Video) {
                showPopupMenu(view, position);
            }
        }
    };

    /**
     * Inflates the per-row menu and handles picks by menu id; the listener returns true for the
     * two handled items and false for anything else, so the click is not treated as consumed.
     */
    private void showPopupMenu(final View view, final int position) {
        final Video video = mAdapter.getItem(position);
        final PopupMenu popup = new PopupMenu(getActivity(), view);
        final MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.popup_menu_list_item_user_video, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean isMenuItemClicked = true;

                final UserSession userSession =
                        UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

                switch (item.getItemId()) {
                    case R.id.action_open:
                        // A signed-out session goes to sign-in instead of playing; a null session
                        // skips this branch and takes the play path.
                        if (userSession != null && !userSession.isSignedIn()) {
                            Intent intent = new Intent(getActivity(), AuthActivity.class);
                            startActivity(intent);
                        } else {
                            if (video.getChannelType() == 4) {
                                // Start AudioPlayerActivity
                                Intent intent = new Intent(getActivity(), AudioPlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            }

                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("onAudioItemClick")
                                    .setLabel(video.getTitle())
                                    .build());
                        }

                        break;

                    case R.id.action_delete_from_my_playlist:
                        // Nothing is deleted here: the request is sent only if the user confirms
                        // in the dialog, while the analytics event below is sent as soon as the
                        // item is picked.
                        showDeleteVideoConfirmDialog(video);

                        getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("deleteAudioFromMyPlaylist")
                                .setLabel(video.getTitle())
                                .build());

                        break;

                    default:
                        isMenuItemClicked = false;
                        break;
                }

                return isMenuItemClicked;
            }
        });

        popup.show();
    }

    /**
     * Cancel only closes the dialog; OK runs the server delete for the given video.
     */
    private void showDeleteVideoConfirmDialog(final Video video) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_message_confirm_delete);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteVideoFromMyPlaylist(video);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Builds the service client for the secured service URL, calling the three-argument
     * VideoSvc.init with true for a signed-in session and the two-argument form otherwise.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        VideoSvcApi endpoint = null;

        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSession session = UserSessionManager.getInstance(context).getSession();

        if (session.isSignedIn()) {
            endpoint = VideoSvc.init(context, apiSvcUrl, true);
        } else {
            endpoint = VideoSvc.init(context, apiSvcUrl);
        }

        return endpoint;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_video_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Keeps the progress bar drawn above the list that is added after it in the same layout.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
                getResources().getDrawable(R.drawable.line_divider)));
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MyAudioListAdapter(getActivity().getApplicationContext());
        mAdapter.setOnItemClickListener(mItemClickListener);

        // The wrapper draws the item_loading row after the base rows and calls back
        // onLoadMoreRequested on this fragment when it wants more data.
        mEndlessAdapter =
                new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(),
                        mAdapter, this, R.layout.item_loading, true);

        mRecyclerView.setAdapter(mEndlessAdapter);

        // This is the same call the load path makes after the last page; the first page is then
        // fetched directly by loadVideoList below.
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
        // Hides the progress bar whenever the fragment leaves the foreground.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMoreRequested() {
        loadVideoList();
    }

    /**
     * Reloads from the start after an item was added to folderId, but only if no folder is
     * selected, the selected folder has no id, or it is that same folder. Example: selected folder
     * id 7 with folderId 7 passes equals and reloads; folderId 8 does nothing.
     */
    public void loadListOnAdd(final Long folderId) {
        if (mSelectedFolderPosition >= 0) {
            if (mSelectedFolder == null || mSelectedFolder.getId() == null ||
                    mSelectedFolder.getId().equals(folderId) ||
                    mSelectedFolder.getId() == folderId) {
                loadList();
            }
        }
    }

    /**
     * Emptying the base adapter first matters, because the offset for the next request is its row
     * count, so the restarted append fetches from offset 0.
     */
    public void loadList() {
        mAdapter.clearAll();
        mEndlessAdapter.restartAppending();
    }

    private void loadVideoList() {
        VideoSvcApi svc = getVideoServiceEndpoint(getActivity().getApplicationContext());

        if (svc != null) {
            UserSession userSession = UserSessionManager.getInstance(
                    getActivity().getApplicationContext()).getSession();

            // Signed out: no request is sent, and onDataReady(false) is posted to this thread's
            // message queue, so it runs after the current call returns (for example after
            // onCreateView has finished) instead of inside it.
            if (!userSession.isSignedIn()) {
                Log.d(TAG, "*** loadVideoList: isSignedIn? = " + userSession.isSignedIn());

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mEndlessAdapter.onDataReady(false);
                    }
                };
                handler.post(r);
            } else {
                User user = userSession.getUser(getActivity().getApplicationContext());
                if (user != null) {
                    final Long userId = user.getId();
                    final String deviceId = user.getUserDevice().getDeviceId();

                    Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

                    // The offset is the number of rows already loaded; after two full pages it is
                    // 40, so the request asks for rows 40 to 59.
                    int offset = mAdapter.getBasicItemCount();

                    Log.d(TAG, "*** onLoadMoreRequested: offset = " + offset);

                    String searchOption = "default";
                    // A null folder id and the "default" option ask for the user's audio items
                    // without limiting them to a folder.
                    Long folderId = null;

                    Call<List<Video>> call =
                            svc.getUserVideoList(userId, deviceId, "audio", folderId, searchOption, PAGE_LIMIT, offset);

                    call.enqueue(new Callback<List<Video>>() {
                        @Override
                        public void onResponse(Response<List<Video>> response) {
                            if (response.isSuccess()) {
                                List<Video> videos = response.body();

                                mAdapter.addItems(videos);

                                int videoSize = videos.size();

                                Log.d(TAG, "*** onLoadMoreRequested: fetched video size = " + videoSize);

                                // Example: 20 rows returned gives true and the wrapper may ask
                                // again; 13 rows gives false and paging stops. When the total is
                                // an exact multiple of 20, one more request is sent and its
                                // shorter reply ends paging.
                                if (videoSize < PAGE_LIMIT) {
                                    mEndlessAdapter.onDataReady(false);
                                } else {
                                    mEndlessAdapter.onDataReady(true);
                                }
                            } else {
                                int statusCode = response.code();
                                String errorMsg = statusCode + " - " + response.message();
                                // Stays null if reading the error body throws; it is still passed
                                // to the retry dialog in that case.
                                String strErrorBody = null;
                                try {
                                    ResponseBody errorBody = response.errorBody();
                                    strErrorBody = errorBody.string();

                                    Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + strErrorBody);
                                } catch (IOException e) {
                                    // ignored
                                }

                                // Show retry dialog
                                if (!showRetryDialog(statusCode, response.message(), strErrorBody, "loadVideoList")) {
                                    // The toast is shown only when showRetryDialog returned false
                                    // and the fragment still has an activity, since this callback
                                    // may arrive after the fragment has been detached.
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity(), "Unable to fetch the video list: " + errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                            // Show retry dialog
                            if (!showRetryDialog(t, "loadVideoList")) {
                                // Without a retry dialog the wrapper is moved to its no-more-data
                                // state only while the base list is empty; with rows already shown
                                // it is left as it is.
                                int itemCount = mAdapter.getItemCount();
                                if (itemCount == 0) {
                                    mEndlessAdapter.onDataReady(false);
                                }
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes the item on the server for the signed-in user and its device. The row is removed
     * from the adapter only after a successful reply; on an error reply or a network failure the
     * list keeps the row, shows a failure toast and is redrawn.
     */
    private void deleteVideoFromMyPlaylist(final Video video) {
        VideoSvcApi svc = getVideoServiceEndpoint(getActivity().getApplicationContext());
        UserSession userSession = UserSessionManager.getInstance(
                getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());

        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        if (svc != null) {
            Call<String> call = svc.deleteUserVideo(userId, deviceId, video.getId());

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String s = response.body();

                        // The whole list is redrawn after removal rather than a single row.
                        mAdapter.remove(video);
                        mAdapter.notifyDataSetChanged();

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.msg_success_delete_video_from_playlist,
                                    Toast.LENGTH_SHORT).show();
                    } else {
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody errorBody = response.errorBody();

                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException e) {
                            // ignored
                        }

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.msg_fail_delete_video_from_playlist,
                                    Toast.LENGTH_SHORT).show();

                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.msg_fail_delete_video_from_playlist,
                                Toast.LENGTH_SHORT).show();

                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The task string matches the one loadVideoList passes to showRetryDialog (compared ignoring
     * case); the retried load uses the current row count as its offset, so it repeats the page
     * that failed.
     */
    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... params) {
        if (task.equalsIgnoreCase("loadVideoList")) {
            loadVideoList();
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... params) {
        // Do nothing
    }
}
