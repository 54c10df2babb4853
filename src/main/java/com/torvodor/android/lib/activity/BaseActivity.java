/*
 * Base activity that gives subclasses shared helpers: a status bar colored from a resource, access
 * to the two analytics trackers held by the application object, error logging with an alert
 * dialog, and retry dialogs. Each showRetryDialog variant maps a failure, either a thrown
 * exception or an HTTP status code, to a string resource and a retry flag. Only when retry is set
 * does it build a RetryDialogFragment carrying the task name and parameters. The fragment gets
 * this activity as its callback container, which implements RetryDialogListener through the two
 * onRetryDialog methods that subclasses override.
 */
package com.torvodor.android.lib.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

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
 * Common Activity Class
 */
public class BaseActivity extends AppCompatActivity
        implements RetryDialogFragment.RetryDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Activity requires the super call; the status bar color is then applied on every
        // creation, including recreation after a configuration change.
        super.onCreate(savedInstanceState);

        setStatusBarColor(ContextCompat.getColor(this, R.color.yg__background_statusbar));
    }

    /**
     * Below API 21 this does nothing, so older devices keep the theme's status bar.
     */
    protected void setStatusBarColor(int bgColor) {
        // Android 5.0 이상의 버전에서만 상태바의 색상을 리소스 지정 색상으로 지정한다.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // Window.setStatusBarColor only takes effect when translucent status is off and the
            // window draws system bar backgrounds, so both flags change before the color is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(bgColor);
        }
    }

    /**
     * Casts the Application to MyApplication, so a ClassCastException follows if the app runs
     * under another application class; synchronized locks on this activity instance.
     */
    public synchronized Tracker getTracker() {
        Tracker tracker = ((MyApplication) getApplication()).getTracker();
        return tracker;
    }

    public synchronized com.torvodor.analytics.sdk.Tracker getTorvodorTracker() {
        com.torvodor.analytics.sdk.Tracker tracker = ((MyApplication) getApplication()).getTorvodorTracker();
        return tracker;
    }

    /**
     * Logs with a "*** Error: " prefix but shows the user only "Error: " plus the message.
     */
    protected void complain(String tag, String message) {
        Log.e(tag, "*** Error: " + message);
        alert(tag, "Error: " + message);
    }

    protected void complain(String tag, String message, Throwable e) {
        Log.e(tag, "*** Error: " + message, e);
        alert(tag, "Error: " + message);
    }

    /**
     * The neutral OK button has no listener, so tapping it just dismisses the dialog; the log line
     * is written before the dialog is shown.
     */
    protected void alert(String tag, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(tag, "Showing alert dialog: " + message);
        bld.create().show();
    }

    protected boolean showRetryDialog(Throwable t, String retryTask) {
        // The explicit cast passes a null array as param rather than an array holding one null
        // element.
        return showRetryDialog(t, retryTask, (Serializable[]) null);
    }

    /**
     * Returns true only when a retry dialog was actually shown; false means no matching error or a
     * failure while showing it.
     */
    protected boolean showRetryDialog(Throwable t, String retryTask, Serializable... param) {
        boolean result = false;
        int message;

        Log.d(getClass().getSimpleName(), "*** showRetryDialog: error - " + t.getMessage());

        boolean retry = false;
        message = 0;
        // The three network exceptions are matched on t itself, while the server and token
        // exceptions below are matched on t.getCause(), so a wrapped ConnectException is not
        // recognized here.
        if (t instanceof ConnectException) {
            message = R.string.dialog_message_connection_refused_retry;
            retry = true;
        } else if (t instanceof ConnectTimeoutException) {
            message = R.string.dialog_message_connection_timeout_retry;
            retry = true;
        } else if (t instanceof SocketTimeoutException) {
            message = R.string.dialog_message_connection_timeout_retry;
            retry = true;
        } else if (t.getCause() instanceof SecuredRestException) {
            message = R.string.dialog_message_retrofit_error_retry;
            retry = true;
        } else if (t.getCause() instanceof TokenExpiredException) {
            message = R.string.dialog_message_retrofit_error_retry;
            retry = true;
        } else if (t.getCause() instanceof TrustedTokenExpiredException) {
            message = R.string.dialog_message_token_expired;
            retry = true;
        }

        // With no matching branch, message stays 0 and retry stays false, so nothing is built and
        // false is returned.
        if (retry) {
            RetryDialogFragment dialogFragment = RetryDialogFragment.newInstance(message, retryTask, param);
            try {
                dialogFragment.show(getSupportFragmentManager(), "dialog");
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
     * Example traces: 403 gives no dialog and false; 500 with a body naming
     * RecoverableDataAccessException gives the database message; 500 with another body, or 404,
     * falls through to the connection-refused message; 0 or negative gives false.
     */
    protected boolean showRetryDialog(int statusCode, String errorMessage, String errorBody,
                                      String retryTask, Serializable... param) {
        boolean result = false;
        int message;

        Log.d(getClass().getSimpleName(), "*** showRetryDialog: statusCode = " + statusCode);

        boolean retry = false;
        message = 0;
        // Access denied sets a message but retry stays false, so no dialog is shown for 403.
        if (statusCode == 403) {
            message = R.string.dialog_message_access_denied;
            retry = false;
        } else if (statusCode == 500
                && errorBody != null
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
                dialogFragment.show(getSupportFragmentManager(), "dialog");
                dialogFragment.setCallbackContainer(this);
                result = true;
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
            }
        }
        return result;
    }

    /**
     * Empty here, so choosing the positive button runs nothing in this class; subclasses override
     * it and use task to pick the work to repeat.
     */
    @Override
    public void onRetryDialogPositiveClick(String task, Serializable... param) {
        // no - op
    }

    /**
     * Likewise empty; override to react when the user declines the retry.
     */
    @Override
    public void onRetryDialogNegativeClick(String task, Serializable... param) {
        // no - op
    }

}
