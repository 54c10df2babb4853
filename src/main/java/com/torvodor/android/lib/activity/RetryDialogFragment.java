/*
 * Shows an alert with a retry and a cancel button and reports the choice to a listener, along with
 * the task string and serializable parameters given at creation. newInstance packs the message
 * resource id, the task and the parameters into the argument bundle, and onCreateDialog reads them
 * back, so they survive when the system recreates the fragment. The listener is held only through
 * a weak reference set by setCallbackContainer and is not in the arguments. A recreated fragment
 * therefore has no listener until setCallbackContainer is called again, and until then clicks
 * reach no one.
 */
package com.torvodor.android.lib.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.torvodor.android.reader.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class RetryDialogFragment extends DialogFragment {

    public static final String ARG_KEY_MESSAGE = "message";
    public static final String ARG_KEY_RETRY_TASK = "retryTask";
    public static final String ARG_KEY_PARAMETER = "parameter";

    /**
     * Both methods receive the same task string and parameter array that were passed to
     * newInstance, so one listener can tell apart several retry dialogs by the task string.
     */
    public interface RetryDialogListener {
        void onRetryDialogPositiveClick(String retryTask, Serializable... param);
        void onRetryDialogNegativeClick(String retryTask, Serializable... param);
    }

    // Use this instance of the interface to deliver action events.
    private WeakReference<RetryDialogListener> mListenerRef;

    /**
     * The cast runs at once, so a container that does not implement the interface fails here and
     * not at click time. A null container casts without error and leaves a reference to null, so
     * clicks deliver nothing. The weak reference does not keep the container alive.
     */
    public void setCallbackContainer(Object container) {
        // Verify that the container implements the callback interface.
        try {
            // Keep the RetryDialogListener so we can send events to the container.
            mListenerRef = new WeakReference<>((RetryDialogListener) container);
        } catch (ClassCastException e) {
            // The container doesn't implement the interface, throw exception.
            throw new ClassCastException(container.toString() + " must implement RetryDialogListener");
        }
    }

    /**
     * The message is a string resource id, later passed to AlertDialog.Builder.setMessage(int).
     * The varargs array is stored as a single Serializable value. A call with no parameters stores
     * an empty array, so listeners receive an empty array, not null.
     */
    public static RetryDialogFragment newInstance(int message, String retryTask, Serializable... param) {
        RetryDialogFragment frag = new RetryDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_MESSAGE, message);
        args.putString(ARG_KEY_RETRY_TASK, retryTask);
        args.putSerializable(ARG_KEY_PARAMETER, param);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message = getArguments().getInt(ARG_KEY_MESSAGE);
        final String retryTask = getArguments().getString(ARG_KEY_RETRY_TASK);
        // Reads back the same array stored by newInstance. It is captured as final so both click
        // handlers can pass it on.
        final Serializable[] param = (Serializable[]) getArguments().getSerializable(ARG_KEY_PARAMETER);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Delivered only if setCallbackContainer has been called on this instance and
                        // the container is still reachable. Otherwise get() returns null.
                        RetryDialogListener listener = mListenerRef != null ? mListenerRef.get() : null;
                        if (listener != null) {
                            listener.onRetryDialogPositiveClick(retryTask, param);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Same lookup as the positive button. If the container has been collected,
                        // the cancel click is silently dropped.
                        RetryDialogListener listener = mListenerRef != null ? mListenerRef.get() : null;
                        if (listener != null) {
                            listener.onRetryDialogNegativeClick(retryTask, param);
                        }
                    }
                })
                .create();
        return dialog;
    }

}
