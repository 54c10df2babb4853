/*
 * onCreate reads the mode and bookmark from the intent and fills in the title field and URL. It
 * seeds the folder spinner with a no-folder placeholder, then fetches the user's folders
 * asynchronously. mFolders and mFolderAdapter are filled only through addFolder, so a spinner
 * position is also an index into mFolders, and the folder dialog can append a folder at any time.
 * saveBookmark checks the title, copies the title and chosen folder id into the bookmark, and
 * sends an update or insert for the signed-in user and device. Only a successful response closes
 * the screen.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.endpoint.BookmarkSvc;
import com.torvodor.android.reader.endpoint.BookmarkSvcApi;
import com.torvodor.android.reader.endpoint.FolderSvc;
import com.torvodor.android.reader.model.Bookmark;
import com.torvodor.android.reader.model.Folder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Adds the reader's page as a bookmark (mode 1, then broadcasts ACTION_ADD_BOOKMARK) or edits one
 * (mode 2, then returns result 100 with "position" and "bookmark"): its title and its folder among
 * the user's bookmark folders. Opened for signed-in users only.
 */
public class BookmarkDetailActivity extends BaseActivity
        implements FolderDetailDialogFragment.FolderDetailDialogListener {
    private static final String TAG = BookmarkDetailActivity.class.getSimpleName();

    private static final String SCREEN_NAME = "BookmarkDetail";

    /**
     * Any mode other than 2, including the default 1, is treated as adding.
     */
    private static final int MODE_EDIT = 2;

    /**
     * Folder group of the bookmark folders.
     */
    private static final int FOLDER_GROUP_BOOKMARK = 10;

    private int mMode;

    private Bookmark mBookmark;

    private EditText mEditTextTitle;

    private Spinner mSpinnerFolder;

    private ArrayAdapter<String> mFolderAdapter;

    /**
     * The folders in the spinner's order; the first one, without id, stands for no folder.
     */
    private List<Folder> mFolders = new ArrayList<Folder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_detail);

        mMode = getIntent().getIntExtra("mode", 1);
        // The bookmark extra is required: it is used at once below and filled in by saveBookmark.
        mBookmark = (Bookmark) getIntent().getSerializableExtra("bookmark");

        setTitle(mMode == MODE_EDIT ? R.string.title_activity_bookmark_edit : R.string.title_activity_bookmark_add);

        mEditTextTitle = (EditText) findViewById(R.id.editTextBookmarkTitle);
        // The custom title can be edited; in both modes the URL is only displayed.
        mEditTextTitle.setText(mBookmark.getCustomTitle());
        ((TextView) findViewById(R.id.textViewBookmarkUrl)).setText(mBookmark.getUrl());

        mFolderAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        mFolderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerFolder = (Spinner) findViewById(R.id.spinnerFolder);
        mSpinnerFolder.setAdapter(mFolderAdapter);

        Folder noFolder = new Folder();
        noFolder.setName(getString(R.string.text_bookmark_folder_not_selected));
        // The placeholder takes spinner position 0 ahead of every server folder, so a bookmark
        // whose folder is not found stays on no folder.
        addFolder(noFolder);

        findViewById(R.id.buttonNewFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FolderDetailDialogFragment dialogFragment = new FolderDetailDialogFragment();
                dialogFragment.setCallbackContainer(BookmarkDetailActivity.this);
                Bundle args = new Bundle();
                args.putInt(FolderDetailDialogFragment.ARG_KEY_MODE, FolderDetailDialogFragment.CREATE_MODE);
                // The dialog creates the folder in the bookmark group, the same group
                // loadFolderList asks for.
                args.putInt(FolderDetailDialogFragment.ARG_KEY_GROUP, FOLDER_GROUP_BOOKMARK);
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "FolderDetailDialogFragment");
            }
        });

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveBookmark();
            }
        });

        // Runs after the placeholder was added, so server folders follow it in order.
        loadFolderList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    private void addFolder(Folder folder) {
        // Both lists grow together, keeping spinner position i pointing at mFolders.get(i).
        mFolders.add(folder);
        mFolderAdapter.add(folder.getName());
    }

    /**
     * Lists the user's bookmark folders and selects the bookmark's own.
     */
    private void loadFolderList() {
        Context context = getApplicationContext();
        // Needs a signed-in session; the user's id and device id go with every request on this
        // screen.
        User user = UserSessionManager.getInstance(context).getSession().getUser(context);

        Call<List<Folder>> call = FolderSvc.init(context, AndroidUtil.getSecuredServiceUrl(context))
                .getFolderList(user.getId(), user.getUserDevice().getDeviceId(), FOLDER_GROUP_BOOKMARK, null);
        call.enqueue(new retrofit2.Callback<List<Folder>>() {
            @Override
            public void onResponse(Response<List<Folder>> response) {
                if (response.isSuccess()) {
                    // A successful response with no body leaves only the placeholder.
                    if (response.body() != null) {
                        for (Folder folder : response.body()) {
                            addFolder(folder);
                            if (folder.getId().equals(mBookmark.getFolderId())) {
                                // With the placeholder at 0 and folders with ids 5 and 7 returned,
                                // a bookmark in folder 7 is selected when that folder is added:
                                // size 3 minus 1 gives position 2. If no folder matches, position
                                // 0 stays selected.
                                mSpinnerFolder.setSelection(mFolders.size() - 1);
                            }
                        }
                    }
                } else {
                    // After a failed fetch the placeholder remains, so the bookmark can still be
                    // saved without a folder.
                    Log.e(TAG, "*** RetrofitError: " + response.code() + " - " + response.message());
                    Toast.makeText(BookmarkDetailActivity.this, "Unable to fetch the folder list.",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                Toast.makeText(BookmarkDetailActivity.this, "Unable to fetch the folder list.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveBookmark() {
        String title = mEditTextTitle.getText().toString().trim();
        // The title is trimmed first, so one made only of spaces counts as empty and nothing is
        // sent.
        if (title.equals("")) {
            Toast.makeText(this, R.string.msg_enter_bookmark_title, Toast.LENGTH_SHORT).show();
            mEditTextTitle.requestFocus();
            return;
        }

        mBookmark.setCustomTitle(title);
        // The spinner position picks the folder; position 0 gives the placeholder's id, which was
        // never set.
        mBookmark.setFolderId(mFolders.get(mSpinnerFolder.getSelectedItemPosition()).getId());

        Context context = getApplicationContext();
        User user = UserSessionManager.getInstance(context).getSession().getUser(context);
        BookmarkSvcApi svc = BookmarkSvc.init(context, AndroidUtil.getSecuredServiceUrl(context));
        Long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        // Edit and add send the same bookmark object to the same callback; only the endpoint
        // differs.
        Call<String> call = (mMode == MODE_EDIT)
                ? svc.updateBookmark(userId, deviceId, mBookmark)
                : svc.insertBookmark(userId, deviceId, mBookmark);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    if (mMode == MODE_EDIT) {
                        Intent data = new Intent();
                        // The caller's "position" is echoed back, or -1 if it gave none, together
                        // with the edited bookmark.
                        data.putExtra("position", getIntent().getIntExtra("position", -1));
                        data.putExtra("bookmark", mBookmark);
                        setResult(100, data);
                    } else {
                        // The bookmark lists showing this folder reload.
                        Intent intent = new Intent("com.torvodor.android.reader.ACTION_ADD_BOOKMARK");
                        intent.putExtra("bookmark.folder.id", mBookmark.getFolderId());
                        sendBroadcast(intent);
                    }

                    Toast.makeText(BookmarkDetailActivity.this, R.string.msg_success_save, Toast.LENGTH_SHORT).show();
                    // The screen closes only after a successful save; the failure branches keep it
                    // open with the entered title.
                    finish();
                } else {
                    // The toast shows the HTTP status code and message.
                    String errorMsg = response.code() + " - " + response.message();
                    Log.e(TAG, "*** RetrofitError: " + errorMsg);
                    Toast.makeText(BookmarkDetailActivity.this, getString(R.string.msg_fail_save, errorMsg),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                // Failures that have no response show the exception's message instead.
                Toast.makeText(BookmarkDetailActivity.this, getString(R.string.msg_fail_save, t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* ****************************************************************************************** *
     * FolderDetailDialogFragment.FolderDetailDialogListener interface
     * ****************************************************************************************** */
    /**
     * A new folder is listed and chosen for the bookmark.
     */
    @Override
    public void onDialogPositiveClick(FolderDetailDialogFragment dialog, Folder folder, int mode) {
        addFolder(folder);
        // Selected by its new last position, as in loadFolderList.
        mSpinnerFolder.setSelection(mFolders.size() - 1);
    }

    /**
     * Cancelling the dialog leaves the list and the selection as they were.
     */
    @Override
    public void onDialogNegativeClick(FolderDetailDialogFragment dialog, Folder folder, int mode) {
    }
}
