/*
 * Robolectric tests of the retry dialog on a running VideoListActivity. They point the API URL at
 * a refused address or at the default service, call showRetryDialog with various exceptions and
 * HTTP errors, and check which message each yields and whether any dialog appears. They also check
 * that the positive button reloads the list and the negative one does not. Both tests wait for at
 * least 20 list items, so they rely on the default service answering.
 */
package com.torvodor.android.lib.activity;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torvodor.android.lib.client.oauth.SecuredRestException;
import com.torvodor.android.lib.client.oauth.TokenExpiredException;
import com.torvodor.android.lib.client.oauth.TrustedTokenExpiredException;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.activity.VideoListActivity;
import com.torvodor.android.reader.endpoint.SvcConsts;
import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.PrefConsts;

import org.apache.http.conn.ConnectTimeoutException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * BaseActivity's retry dialog, on the channel video list (a real screen whose load failures call
 * showRetryDialog and whose retry reloads the list).
 */
@RunWith(RobolectricTestRunner.class)
public class RetryDialogTest {

    private Context mContext;
    private Channel mChannel;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        // Only id and name come from the JSON, and every other Channel field keeps its default.
        mChannel = new Gson().fromJson("{\"id\":2001,\"name\":\"Morning News English\"}", Channel.class);
    }

    private VideoListActivity start() {
        // The channel goes in as a serializable extra, and setup() takes the activity through
        // create, start and resume, so the screen is running as on a real launch.
        Intent intent = new Intent(mContext, VideoListActivity.class).putExtra(VideoListActivity.PARAM_NAME_DATA, mChannel);
        return Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
    }

    private void setServiceUrl(String url) {
        // commit() writes synchronously, so a load started right after sees the new URL.
        mContext.getSharedPreferences(PrefConsts.PREF_NAME_CONF, Context.MODE_PRIVATE).edit()
                .putString(SvcConsts.CONF_KEY_API_SVC_SSL_URL, url).commit();
    }

    /** The message of the dialog that a showRetryDialog call put up (then closed), or null for none. */
    private String shown(boolean dialogShown) {
        // showRetryDialog returned false, meaning no dialog was put up, so there is no message to
        // read.
        if (!dialogShown) {
            return null;
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so that the next check cannot match this dialog while it is still showing.
        dialog.dismiss();
        waitFor(() -> true);
        return message;
    }

    @Test
    public void aRefusedLoadOffersARetryThatReloadsTheList() {
        // Port 1 on the loopback address normally has no listener, so the load is refused and the
        // refused message is expected.
        setServiceUrl("http://127.0.0.1:1");
        VideoListActivity activity = start();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.dialog_message_connection_refused_retry),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        final int before = list.getAdapter().getItemCount();
        // The URL is restored before the click, so the retried load can reach the service.
        setServiceUrl(SvcConsts.DEFAULT_SVC_SSL_URL);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes once the retry adds at least 20 items; with 0 items before, it waits for 20.
        waitFor(() -> list.getAdapter().getItemCount() >= before + 20);
    }

    @Test
    public void picksTheMessageForEachFailure() {
        VideoListActivity a = start();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
        // More than 20 items means the first load has finished, so the later checks call
        // showRetryDialog directly instead of through a failed load.
        waitFor(() -> list.getAdapter().getItemCount() > 20);

        String retrofit = mContext.getString(R.string.dialog_message_retrofit_error_retry);
        String timeout = mContext.getString(R.string.dialog_message_connection_timeout_retry);
        String refused = mContext.getString(R.string.dialog_message_connection_refused_retry);
        // For network failures, a refused connection maps to the refused text and both kinds of
        // timeout map to the timeout text; the trailing channel argument does not change the
        // message.
        assertEquals(refused, shown(a.showRetryDialog(new ConnectException("refused"), "loadVideoList", mChannel)));
        assertEquals(timeout, shown(a.showRetryDialog(new ConnectTimeoutException("timeout"), "loadVideoList")));
        assertEquals(timeout, shown(a.showRetryDialog(new SocketTimeoutException("timeout"), "loadVideoList")));
        // When wrapped in an IOException, SecuredRestException and TokenExpiredException give the
        // generic retrofit text, while TrustedTokenExpiredException gives the token-expired text.
        assertEquals(retrofit, shown(a.showRetryDialog(new IOException(new SecuredRestException("500")), "loadVideoList")));
        assertEquals(retrofit, shown(a.showRetryDialog(new IOException(new TokenExpiredException("expired")), "loadVideoList")));
        assertEquals(mContext.getString(R.string.dialog_message_token_expired),
                shown(a.showRetryDialog(new IOException(new TrustedTokenExpiredException("no token")), "loadVideoList")));
        // Token errors count only as the cause of the failure.
        assertNull(shown(a.showRetryDialog(new TokenExpiredException("expired"), "loadVideoList")));

        // For HTTP errors, a 403 shows nothing, a 500 whose body names
        // RecoverableDataAccessException gives the database text, and another 500 body, here
        // NullPointerException, falls back to the refused text.
        assertNull(shown(a.showRetryDialog(403, "Forbidden", "{}", "loadVideoList")));
        assertEquals(mContext.getString(R.string.dialog_message_db_connection_fail_retry), shown(a.showRetryDialog(500,
                "Server Error", "org.springframework.dao.RecoverableDataAccessException: pool", "loadVideoList", mChannel)));
        assertEquals(refused, shown(a.showRetryDialog(500, "Server Error", "NullPointerException", "loadVideoList")));

        // Cancel closes the dialog and loads nothing.
        int before = list.getAdapter().getItemCount();
        // True means a dialog was shown, and the count taken just before lets the last assertion
        // confirm the list size did not change.
        assertTrue(a.showRetryDialog(new ConnectException("refused"), "loadVideoList", mChannel));
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertFalse(dialog.isShowing());
        assertEquals(before, list.getAdapter().getItemCount());
    }
}
