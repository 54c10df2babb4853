/*
 * Base fragment with the same helpers as the base activity, resolved through the hosting activity.
 * It gives tracker access, error alerts and retry dialogs. showRetryDialog classifies an exception
 * or an HTTP status into a message resource and a retry flag. Only retryable cases create a
 * RetryDialogFragment, shown with the fragment's manager and given this fragment as its callback
 * container, so retry choices reach the overridable onRetryDialog methods.
 */
package com.torvodor.android.lib.activity;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.torvodor.android.lib.client.oauth.SecuredRestException;
import com.torvodor.android.lib.client.oauth.TokenExpiredException;
import com.torvodor.android.lib.client.oauth.TrustedTokenExpiredException;
import com.torvodor.android.reader.R;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Common Fragment Class
 */
public class BaseFragment extends Fragment
        implements RetryDialogFragment.RetryDialogListener {

    /**
     * Always returns true here; subclasses override it to report how they handled a back press.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * getActivity() is null when the fragment is not attached, so calling this then throws
     * NullPointerException; the application must also be a MyApplication.
     */
    public synchronized Tracker getTracker() {
        Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker();
        return tracker;
    }

    public synchronized com.torvodor.analytics.sdk.Tracker getTorvodorTracker() {
        com.torvodor.analytics.sdk.Tracker tracker = ((MyApplication) getActivity().getApplication()).getTorvodorTracker();
        return tracker;
    }

    protected void complain(String tag, String message) {
        Log.e(tag, "*** Error: " + message);
        alert(tag, "Error: " + message);
    }

    protected void complain(String tag, String message, Throwable e) {
        Log.e(tag, "*** Error: " + message, e);
        alert(tag, "Error: " + message);
    }

    protected void alert(String tag, String message) {
        // The dialog is built on the hosting activity, so this also needs the fragment to be
        // attached.
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(tag, "Showing alert dialog: " + message);
        bld.create().show();
    }

    protected boolean showRetryDialog(Throwable t, String retryTask) {
        // Casting null to Serializable[] makes param itself null instead of a one-element array.
        return showRetryDialog(t, retryTask, (Serializable[]) null);
    }

    /**
     * Result is true only if the dialog was shown; unknown errors and failures while showing
     * return false.
     */
    protected boolean showRetryDialog(Throwable t, String retryTask, Serializable... param) {
        boolean result = false;
        int message;

        Log.d(getClass().getSimpleName(), "*** showRetryDialog: error - " + t.getMessage());

        boolean retry = false;
        message = 0;
        // ** 연결 예외
        if (t instanceof ConnectException) {
            message = R.string.dialog_message_connection_refused_retry;
            retry = true;
        } else if (t instanceof ConnectTimeoutException) {
            message = R.string.dialog_message_connection_timeout_retry;
            retry = true;
        } else if (t instanceof SocketTimeoutException) {
            message = R.string.dialog_message_connection_timeout_retry;
            retry = true;
            // ** 서버 예외
        } else if (t.getCause() instanceof SecuredRestException) {
            message = R.string.dialog_message_retrofit_error_retry;
            retry = true;
            // ** 토큰 관련 예외
        } else if (t.getCause() instanceof TokenExpiredException) {
            message = R.string.dialog_message_retrofit_error_retry;
            retry = true;
        } else if (t.getCause() instanceof TrustedTokenExpiredException) {
            message = R.string.dialog_message_token_expired;
            retry = true;
        }

        if (retry) {
            RetryDialogFragment dialogFragment = RetryDialogFragment.newInstance(message, retryTask, param);
            try {
                // Uses getFragmentManager(), the manager of this fragment's host, not a child
                // manager.
                dialogFragment.show(getFragmentManager(), "dialog");
                // ** 호출자 활동의 인터페이스 함수를 호출하기 위해서는로 dialogFragment에 이 대화창을 나타내는 활동 객체의 참조를 전달해야 한다.
                dialogFragment.setCallbackContainer(this);
                result = true;
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
            }
        }
        return result;
    }

    protected boolean showRetryDialog(int statusCode, String errorMessage, String errorBody, String retryTask) {
        return showRetryDialog(statusCode, errorMessage, errorBody, retryTask, (Serializable[]) null);
    }

    /**
     * Unlike the activity version, errorMessage is written to the log alongside the status code.
     */
    protected boolean showRetryDialog(int statusCode, String errorMessage, String errorBody,
                                      String retryTask, Serializable... param) {
        boolean result = false;
        int message;

        Log.d(getClass().getSimpleName(), "*** showRetryDialog: statusCode = " + statusCode + ", message = " + errorMessage);

        boolean retry = false;
        message = 0;

        // ** HTTP Error
        if (statusCode == 403) {
            message = R.string.dialog_message_access_denied;
            retry = false;
        } else if (statusCode == 500 && errorBody != null
                && errorBody.contains("org.springframework.dao.RecoverableDataAccessException")) {
            message = R.string.dialog_message_db_connection_fail_retry;
            retry = true;
        } else if (statusCode > 0) {
            message = R.string.dialog_message_connection_refused_retry;
            retry = true;
        }

        if (retry) {
            RetryDialogFragment dialogFragment = RetryDialogFragment.newInstance(message, retryTask, param);
            try {
                dialogFragment.show(getFragmentManager(), "dialog");
                // ** 호출자 활동의 인터페이스 함수를 호출하기 위해서는로 dialogFragment에 이 대화창을 나타내는 활동 객체의 참조를 전달해야 한다.
                dialogFragment.setCallbackContainer(this);
                result = true;
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
            }
        }
        return result;
    }

    /**
     * No-op default for a confirmed retry; subclasses override it to rerun the work named by task
     * with param.
     */
    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... param) {
        // no - op
    }

    /**
     * No-op default for a declined retry.
     */
    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... param) {
        // no - op
    }

}
