/*
 * Shows a dialog for creating or renaming a bookmark folder and saves it through the folder
 * service. onCreateDialog reads mode, group id and folder from the arguments and builds an
 * AlertDialog. Its OK and Cancel handlers are attached in onShow, so the dialog stays open while
 * the save runs. OK trims the name, and checkFolderNameDuplication asks the server whether that
 * name already exists; its answer leads to addFolder, to updateFolder, or to a message. Every
 * server call needs a signed-in session, runs asynchronously through Retrofit and checks
 * getActivity() before touching the UI. Outcomes go to the listener set through
 * setCallbackContainer, which must be called before either button is used.
 */
package com.torvodor.android.reader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.endpoint.FolderSvc;
import com.torvodor.android.reader.endpoint.FolderSvcApi;
import com.torvodor.android.reader.model.Folder;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("LongLogTag")
public class FolderDetailDialogFragment extends DialogFragment {

    // Just log tag that shows our LogCat messages.
    private static final String TAG = FolderDetailDialogFragment.class.getSimpleName();

    /**
     * The parameter key for input value for dialog box.
     */
    public static final String ARG_KEY_MODE = "mode";
    /**
     * Argument key for the group id, read as an int that defaults to -1 and is copied onto the
     * folder before every save.
     */
    public static final String ARG_KEY_GROUP = "groupd";
    public static final String ARG_KEY_FOLDER = "folder";

    /**
     * Mode values; when no mode argument is given, onCreateDialog falls back to CREATE_MODE.
     */
    public static final int CREATE_MODE = 1;
    public static final int MODIFY_MODE = 2;

    /**
     * In create mode this is replaced by a new Folder; in modify mode it comes from the arguments
     * and must be non-null, since its name and parent are read at once.
     */
    private Folder mFolder;
    private int mGroupId;
    private int mMode;

    // Use this instance of the interface to deliver action events
    private WeakReference<FolderDetailDialogListener> mListenerRef;

    /**
     * Create this with an instance of the FolderDetailDialogListener interface.
     * @param container  the content view which implements FolderDetailDialogFragment.FolderDetailDialogListener interface.
     */
    public void setCallbackContainer(Object container) {
        try {
            // The cast happens here, so a container without the listener interface fails
            // immediately with a descriptive message.
            mListenerRef = new WeakReference<FolderDetailDialogListener>((FolderDetailDialogListener) container);
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(container.toString()
                    + " must implement FolderDetailDialogListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private Spinner mSpinnerParentFolder;
    private EditText mEditTextFolderName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // All three arguments are read on every dialog creation, so getArguments() must have been
        // set before the dialog is shown.
        mMode = getArguments().getInt(ARG_KEY_MODE, CREATE_MODE);
        mGroupId = getArguments().getInt(ARG_KEY_GROUP, -1);
        mFolder = (Folder) getArguments().getSerializable(ARG_KEY_FOLDER);

        // alert dialog builder use builder pattern to display alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // inflate view with custom layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_folder_detail, null);

        // initial controls
        mEditTextFolderName = (EditText) view.findViewById(R.id.editTextFolderName);
        mSpinnerParentFolder = (Spinner) view.findViewById(R.id.spinnerParentFolder);

        // set dialog title
        String title = getString(R.string.dialog_title_folder_new);

        // The title starts as the new-folder text, so a mode other than 1 or 2 keeps that title
        // and uses the argument folder unchanged.
        if (mMode == CREATE_MODE) {
            title = getString(R.string.dialog_title_folder_new);

            // create folder instance
            mFolder = new Folder();
        } else if (mMode == MODIFY_MODE) {
            title = getString(R.string.dialog_title_folder_edit);

            mEditTextFolderName.setText(mFolder.getName());
        }

        // A folder without a parent, whether the parent id is null or 0, gets the single root
        // entry, and the spinner is disabled because no other parent can be chosen; other folders
        // get no entries here.
        if (mFolder.getParentId() == null || mFolder.getParentId() == 0L) {
            String [] arraySpinner = new String [] {
                getString(R.string.text_bookmark_folder_root)
            };
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity().getApplicationContext(), R.layout.spinner_item, arraySpinner);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mSpinnerParentFolder.setAdapter(adapter);
            mSpinnerParentFolder.setSelection(0);
            adapter.notifyDataSetChanged();
            mSpinnerParentFolder.setEnabled(false);
        }

        // apply custom view with title
        builder.setView(view).setTitle(title)
        // Add action buttons
        .setPositiveButton(R.string.button_ok, null)
        .setNegativeButton(R.string.button_cancel, null);

        // create alert dialog with builder
        Dialog dialog = builder.create();

        // add show listener for setting dialog button's click listener
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Handlers are set on the shown dialog's buttons instead of through the builder,
                // so clicking does not dismiss it automatically; it closes only through the
                // cancel() calls below.
                Button buttonOk = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonCancel = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

                // set on click listener
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // validate folder name, and then check it for duplication
                        String folderName = mEditTextFolderName.getText().toString().trim();
                        // The name is trimmed first, so input of only spaces counts as empty,
                        // shows a toast and keeps focus on the field.
                        if (folderName.equals("")) {
                            Toast.makeText(getActivity(), R.string.msg_enter_folder_name, Toast.LENGTH_SHORT).show();
                            mEditTextFolderName.requestFocus();
                        } else {
                            // set folder name from input and save
                            mFolder.setName(folderName);
                            // The name is already set on mFolder before the check, so a rejected
                            // duplicate still leaves the new name on the folder object.
                            checkFolderNameDuplication(mFolder);
                        }
                    }
                });

                // set on click listener
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog and then reports the negative event with the
                        // current folder and mode.
                        getDialog().cancel();
                        
                        // Send the negative button event back to the host activity
                        mListenerRef.get().onDialogNegativeClick(FolderDetailDialogFragment.this,
                                mFolder, mMode);
                    }
                });
            }
        });

        // return dialog instance
        return dialog;
    }

    /**
     * Returns null when the session is not signed in; every caller returns silently on null.
     */
    private static FolderSvcApi getFolderServiceEndpoint(Context appCtx) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(appCtx);
        UserSession userSession = UserSessionManager.getInstance(appCtx).getSession();
        FolderSvcApi svc = userSession.isSignedIn() ? (FolderSvc.init(appCtx, apiSvcUrl)) : null;
        return svc;
    }

    @SuppressLint("LongLogTag")
    public void checkFolderNameDuplication(final Folder folder) {
        // When signed out this returns without any message, and the dialog stays open.
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        if (!userSession.isSignedIn()) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
            return;
        } else {
            FolderSvcApi svc = getFolderServiceEndpoint(getActivity().getApplicationContext());

            if (svc == null) {
                return;
            }

            User user = userSession.getUser(getActivity().getApplicationContext());
            long userId = user.getId();

            // The parent id is passed as null, and the server's answer is handled as the id of an
            // existing folder with that name.
            Call<Long> call = svc.existsFolder(userId, null, folder.getName());
            call.enqueue(new Callback<Long>() {

                @Override
                public void onResponse(Response<Long> response) {
                    if (response.isSuccess()) {
                        Long result = response.body();
                        // The dialog was closed before the answer came, so nothing is saved.
                        if (getActivity() == null) {
                            return;
                        }

                        // Null, zero or a negative id means no folder has that name, so the folder
                        // is inserted or updated according to the mode.
                        if (result == null || result == 0L || result < 0L) {
                            if (mMode == CREATE_MODE) {
                                addFolder(folder);
                            } else if (mMode == MODIFY_MODE) {
                                updateFolder(folder);
                            }

                        } else if (mMode == MODIFY_MODE && result.equals(mFolder.getId())) {
                            // In modify mode, a match on this folder's own id means the name is
                            // unchanged, so nothing is saved. For example, editing folder 7
                            // without renaming gets back 7 and closes the dialog as a negative
                            // event.
                            getDialog().cancel();

                            // Send the negative button event back to the host activity
                            mListenerRef.get().onDialogNegativeClick(FolderDetailDialogFragment.this,
                                    mFolder, mMode);
                        } else {
                            // Any other matching id belongs to a different folder, so the name is
                            // rejected as a duplicate and the dialog stays open.
                            Toast.makeText(getActivity(), R.string.msg_exist_folder_name, Toast.LENGTH_SHORT).show();
                            mEditTextFolderName.requestFocus();
                        }

                    } else { // error response, no access to resource?
                        // errorMsg combines status and reason, for example "403 - Forbidden", and
                        // is used in both the log and the toast.
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody errorBody = response.errorBody();
                            // A failure reading the error body is ignored, and the toast below is
                            // still shown.
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ignore) {
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.msg_fail_save, errorMsg), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Log error here since request failed
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.msg_fail_save, t.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } // end of if()
    }

    public void addFolder(final Folder folder) {
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        if (!userSession.isSignedIn()) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
            return;
        } else {
            FolderSvcApi svc = getFolderServiceEndpoint(getActivity().getApplicationContext());
            if (svc == null) {
                return;
            }

            User user = userSession.getUser(getActivity().getApplicationContext());
            long userId = user.getId();
            String deviceId = user.getUserDevice().getDeviceId();

            // Before sending, the folder gets the group id from the arguments, the session user's
            // id and username, and a fixed depth of 1; updateFolder does the same.
            folder.setGroupId(mGroupId);
            folder.setUserId(userId);
            folder.setUsername(user.getUsername());
            folder.setDepth(1);

            // The server answers with the new folder's id, which is stored on the folder before
            // the listener receives it.
            Call<Long> call = svc.insertFolder(userId, deviceId, folder);
            call.enqueue(new Callback<Long>() {

                @Override
                public void onResponse(Response<Long> response) {
                    if (response.isSuccess()) {
                        Long result = response.body();
                        Log.d(TAG, "*** added folder id = " + result);

                        folder.setId(result);

                        // Toast and dismissal are skipped if the fragment is detached, but the
                        // listener is still called.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_add_folder, Toast.LENGTH_SHORT).show();
                            getDialog().cancel();
                        }

                        // Send the positive button event back to the host activity
                        mListenerRef.get().onDialogPositiveClick(FolderDetailDialogFragment.this,
                                folder, mMode);

                    } else { // error response, no access to resource?
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ignore) {
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_add_folder, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Log error here since request failed
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_add_folder, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } // end of if()
    }

    /**
     * Mirrors addFolder but calls the update endpoint, and the folder keeps the id it already has.
     */
    public void updateFolder(final Folder folder) {
        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        if (!userSession.isSignedIn()) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
            return;
        } else {
            FolderSvcApi svc = getFolderServiceEndpoint(getActivity().getApplicationContext());
            if (svc == null) {
                return;
            }

            User user = userSession.getUser(getActivity().getApplicationContext());
            long userId = user.getId();
            String deviceId = user.getUserDevice().getDeviceId();

            folder.setGroupId(mGroupId);
            folder.setUserId(userId);
            folder.setUsername(user.getUsername());
            folder.setDepth(1);

            Call<String> call = svc.updateFolder(userId, deviceId, folder);
            call.enqueue(new Callback<String>() {

                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String s = response.body();

                        // Same order as addFolder: UI steps are skipped when detached, then the
                        // listener always receives the saved folder.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_save, Toast.LENGTH_SHORT).show();

                            getDialog().cancel();
                        }

                        // Send the positive button event back to the host activity
                        mListenerRef.get().onDialogPositiveClick(FolderDetailDialogFragment.this,
                                folder, mMode);

                    } else { // error response, no access to resource?
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ignore) {
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.msg_fail_save, errorMsg), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Log error here since request failed
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.msg_fail_save, t.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } // end of if()
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface FolderDetailDialogListener {
        /**
         * Positive is sent after a successful insert or update with the saved folder; negative is
         * sent on Cancel or when an edit keeps the folder's own name.
         */
        public void onDialogPositiveClick(FolderDetailDialogFragment dialog, Folder folder, int mode);
        public void onDialogNegativeClick(FolderDetailDialogFragment dialog, Folder folder, int mode);
    }

}
