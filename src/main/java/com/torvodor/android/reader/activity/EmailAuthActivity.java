/*
 * Drives an email sign-up and sign-in screen. A radio group picks the mode, and the mode changes
 * the hint, the button labels and what both buttons do. The action button checks the email and
 * password, then either asks the server whether the username exists and opens the profile screen
 * in create mode, or signs in and stores the user in the session. Result code 100 goes back to the
 * caller after a sign-in here, or when the profile screen returns 100. The support button opens
 * the policy page in sign-up mode and the password-reset flow in sign-in mode. Every server call
 * is an asynchronous Retrofit call whose callbacks show a toast.
 */
package com.torvodor.android.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.client.oauth.AccessToken;
import com.torvodor.android.lib.client.oauth.BadRequestException;
import com.torvodor.android.lib.client.oauth.SecuredRestException;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.StringUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.endpoint.UserAccountSvc;
import com.torvodor.android.reader.endpoint.UserAccountSvcApi;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmailAuthActivity extends BaseActivity implements
        UserSessionManager.AccessTokenObtainedListener
{
    /**
     * Log tag; getSimpleName gives "EmailAuthActivity".
     */
    private final static String TAG = EmailAuthActivity.class.getSimpleName();
    /**
     * Used both as the analytics screen name and as the category of the password-reset event.
     */
    private final static String SCREEN_NAME = "EmailAuth";

    private RadioGroup mRadioGroup;
    private RadioButton mRadioSignUp, mRadioSignIn;
    private EditText mEditTextEmail, mEditTextPassword;
    private TextView mTextViewNotice;
    private Button mBtnAction, mBtnAuthSupport;

    /**
     * Views must be looked up before listeners that read them are attached; each listener reads
     * its fields only when it fires, so the notice view can be assigned after the watchers are
     * added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_auth);

        // Up navigation is enabled even though the bar is hidden right after, so the home case in
        // onOptionsItemSelected only runs if the bar is shown again.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().hide(); // hide action bar by default
        }

        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mRadioSignUp = (RadioButton) findViewById(R.id.radioButtonSignUp);
        mRadioSignIn = (RadioButton) findViewById(R.id.radioButtonSignIn);
        // Only user clicks fire this listener, so the initial labels come from the layout and from
        // the support text set at the end of onCreate.
        mRadioGroup.setOnCheckedChangeListener(mRadioCheckedListener);

        mEditTextEmail = (EditText) findViewById(R.id.editTextEmail);
        mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);

        // register TextChangeListener for Email input
        mEditTextEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // NOP
            }

            // On every edit of the email field, the sign-up notice is made visible while sign-up
            // is checked; switching to sign-in hides it again.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                boolean validEmail = StringUtil.validateEmail(s.toString().trim());
                boolean validPassword = mEditTextPassword.getText().toString().trim().length() >= 6;
                if (mRadioSignUp.isChecked())
                {
                    mTextViewNotice.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // NOP
            }
        });

        // register TextChangeListener for Password input
        mEditTextPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // NOP
            }

            // Recomputes the email and password checks on each password edit; the action button
            // repeats its own validation on click.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                boolean validEmail = StringUtil.validateEmail(mEditTextEmail.getText().toString().trim());
                boolean validPassword = s.toString().trim().length() >= 6;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // NOP
            }
        });

        // Assigned after the watchers are registered; they only read it once text changes, which
        // happens after onCreate returns.
        mTextViewNotice = (TextView) findViewById(R.id.textViewNotice);

        mBtnAction = (Button) findViewById(R.id.buttonAction);
        mBtnAction.setOnClickListener(mActionButtonClickListener);

        mBtnAuthSupport = (Button) findViewById(R.id.buttonAuthSupport);
        // The support button starts with the sign-up agreement text, which matches the sign-up
        // mode that its click handler checks first.
        mBtnAuthSupport.setText(Html.fromHtml(getResources().getString(R.string.text_signup_agreement)));
        mBtnAuthSupport.setOnClickListener(mSupportButtonClickListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so returning from the profile or browser screen records another
        // screen view.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * finish after super makes sure the screen is closed.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * The home item finishes the screen; any other item falls through, and true is returned for
     * every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * The request code is not checked, so any child that returns 100 closes this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the success code; the caller's original intent is sent back unchanged, the same
        // as in the sign-in success path.
        if (resultCode == 100)
        {
            Intent intent = getIntent();
            setResult(resultCode, intent);
            finish();
        }
    }

    /*
     * Utilities
     */

    private static UserAccountSvcApi getServiceEndpoint(Context context)
    {
        // Builds the account service for the secured service URL stored by AndroidUtil.
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);

        // With an access token in the current session, the three-argument init with true is used;
        // without one, the plain init is used. Callers must handle a null result, as both callers
        // do.
        UserSession session = UserSessionManager.getInstance(context).getSession();
        AccessToken accessToken = session.getAccessToken(context);
        if (accessToken != null)
        {
            return UserAccountSvc.init(context, apiSvcUrl, true);
        }
        return UserAccountSvc.init(context, apiSvcUrl);
    }

    /**
     * Sign-up does not create the account here: it only checks that the username is free and hands
     * the user to the profile screen.
     */
    private void continueSignUp(final User user) // need to check if email is exist, and to show user information page
    {
        UserAccountSvcApi svc = getServiceEndpoint(getApplication());
        if (svc != null)
        {
            // The server answers with a string body, not a boolean.
            Call<String> call = svc.existByUsername(user.getUsername());
            call.enqueue(new Callback<String>()
            {
                @Override
                public void onResponse(Response<String> response)
                {
                    if (response.isSuccess())
                    {
                        String result = response.body();
                        Log.d(TAG, "*** existByUsername = " + result);
                        // Any body other than "true" (compared ignoring case), such as "false",
                        // counts as a free username and opens the profile screen.
                        if (result.equalsIgnoreCase("true")) // already exist
                        {
                            Toast.makeText(EmailAuthActivity.this,
                                    getString(R.string.msg_signup_already_exist_username, user.getUsername()),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Intent intent = new Intent(getApplicationContext(), MyProfileEditActivity.class);
                            // Create mode opens the profile screen for input. A copy of the user,
                            // including the password, travels in the intent.
                            intent.putExtra("mode", MyProfileEditActivity.CREATE_MODE);
                            intent.putExtra("user", new User(user));
                            // Request code 50; if the profile screen returns 100, onActivityResult
                            // passes that result on and closes this screen.
                            startActivityForResult(intent, 50);
                        }
                    }
                    else
                    {
                        // Non-2xx replies, e.g. 500, build "500 - <message>" for the log only; the
                        // user sees a generic retry toast.
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try
                        {
                            final ResponseBody errorBody = response.errorBody();
                            // Reading the error body can throw IOException; it is ignored so the
                            // toast below still shows.
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        }
                        catch (IOException exception)
                        {

                        }

                        Toast.makeText(EmailAuthActivity.this,
                                R.string.msg_error_retry,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t)
                {
                    // Network or conversion failures land here instead of onResponse.
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    Toast.makeText(EmailAuthActivity.this,
                            R.string.msg_error_retry,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Signs in with the typed credentials, and registers this screen so onAccessTokenObtained
     * reports a failure to fetch a token.
     */
    private void signIn(final User user)
    {
        UserSessionManager sessionManager = UserSessionManager.getInstance(getApplicationContext());
        // The listener is keyed by the class simple name.
        sessionManager.addAccessTokenObtainedListener(getClass().getSimpleName(), this);

        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(getApplication());

        // Unlike getServiceEndpoint, the service is built with the username and password
        // themselves.
        UserAccountSvcApi svc = UserAccountSvc.init(getApplication(), apiSvcUrl, user.getUsername(), user.getPassword());
        if (svc != null)
        {
            Call<User> call = svc.signIn(user);
            call.enqueue(new Callback<User>()
            {
                @Override
                public void onResponse(Response<User> response)

                {
                    if (response.isSuccess())
                    {
                        User result = response.body();
                        // The server reply only gives the id and the device; the rest, including
                        // the typed password, comes from the local user object.
                        user.setId(result.getId());
                        user.setUserDevice(result.getUserDevice());

                        Context context = getApplicationContext();
                        // A copy of the user is stored, so later edits to the local object do not
                        // reach the session.
                        UserSessionManager.getInstance(context).signedInWithEmail(context, new User(user));

                        Intent intent = getIntent();
                        // 100 tells the caller the sign-in worked; the toast after finish still
                        // shows, because toasts outlive the activity.
                        setResult(100, intent);
                        finish();

                        Toast.makeText(EmailAuthActivity.this,
                                R.string.msg_success_signin,
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Here errorMsg is also shown to the user inside the sign-in failure
                        // message, not only logged.
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try
                        {
                            final ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: signIn() - " + errorMsg + ": " + errorBody.string());
                        }
                        catch (IOException exception)
                        {
                            // NOP
                        }
                        Toast.makeText(EmailAuthActivity.this,
                                getString(R.string.msg_fail_signin, errorMsg),
                                Toast.LENGTH_SHORT).show();

                    }
                }

                @Override
                public void onFailure(Throwable t)
                {
                    Log.e(TAG, "*** RetrofitError: signIn() - onFailure - " + t.getMessage(), t);
                    // Wrong credentials are recognised by the cause's type together with text in
                    // the message: "Bad credentials" under BadRequestException, or "unauthorized"
                    // under SecuredRestException. Both give the same toast.
                    if (t.getCause() instanceof BadRequestException && t.getMessage().contains("Bad credentials"))
                    {
                        Toast.makeText(EmailAuthActivity.this,
                                R.string.msg_signin_wrong_username_password,
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (t.getCause() instanceof SecuredRestException && t.getMessage().contains("unauthorized"))
                    {
                        Toast.makeText(EmailAuthActivity.this,
                                R.string.msg_signin_wrong_username_password,
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Any other failure, including one of those cause types with different
                        // message text, gets the generic retry toast.
                        Toast.makeText(EmailAuthActivity.this,
                                R.string.msg_error_retry,
                                Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }
    }

    /**
     * Asks before sending a reset request for the given username; the request only goes out from
     * the OK button.
     */
    private void showPasswordResetConfirmDialog(final String username)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.dialog_message_request_password_reset, username));

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancel closes the dialog and sends nothing.
                dialog.cancel();
                Toast.makeText(EmailAuthActivity.this, R.string.msg_canceled, Toast.LENGTH_SHORT).show();
            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // The "request sent" toast shows before the call starts; a second toast follows
                // once the server answers.
                Toast.makeText(EmailAuthActivity.this,
                        getString(R.string.msg_request_password_reset, username),
                        Toast.LENGTH_SHORT).show();

                requestForPasswordReset(username);

                // The analytics event is sent whether or not the request later succeeds.
                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(SCREEN_NAME)
                        .setAction("requestPasswordReset")
                        .build());
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the reset request through the same endpoint choice as the sign-up check.
     */
    private void requestForPasswordReset(final String username)
    {
        UserAccountSvcApi svc = getServiceEndpoint(getApplication());
        if (svc != null)
        {
            Call<String> call = svc.requestForPasswordReset(username);
            call.enqueue(new Callback<String>()
            {
                @Override
                public void onResponse(Response<String> response)
                {
                    if (response.isSuccess())
                    {
                        String result = response.body();
                        // Only "success" and "username_not_found" (ignoring case) give feedback;
                        // any other 2xx body shows nothing.
                        if (result.equalsIgnoreCase("success"))
                        {
                            Toast.makeText(EmailAuthActivity.this,
                                    getString(R.string.msg_success_request_password_reset, username),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (result.equalsIgnoreCase("username_not_found"))
                        {
                            Toast.makeText(EmailAuthActivity.this,
                                    getString(R.string.msg_warn_username_not_found, username),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Non-2xx replies show the status code and message to the user, e.g. "404
                        // - Not Found".
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();
                        try
                        {
                            final ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: requestForPasswordReset() - " + errorMsg + ": " + errorBody.string());
                        }
                        catch (IOException exception)
                        {
                            // NOP
                        }

                        Toast.makeText(EmailAuthActivity.this,
                                getString(R.string.msg_fail_request_password_reset, errorMsg),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t)
                {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    Toast.makeText(EmailAuthActivity.this,
                            R.string.msg_error_retry,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /*
     * RadioButtonChangedListener
     */
    RadioGroup.OnCheckedChangeListener mRadioCheckedListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id)
        {
            // Every id other than the sign-up button's is treated as sign-in.
            if (id == mRadioSignUp.getId())
            {
                mEditTextEmail.setHint(R.string.hint_input_start_with_email);
                mBtnAuthSupport.setText(Html.fromHtml(getResources().getString(R.string.text_signup_agreement)));
                mBtnAction.setText(R.string.button_next);
            }
            else
            {
                mEditTextEmail.setHint(R.string.hint_input_signin_with_email);
                mBtnAuthSupport.setText(Html.fromHtml(getResources().getString(R.string.text_find_password)));
                mBtnAction.setText(R.string.button_done);
                // The notice only belongs to sign-up, so it is hidden when leaving that mode.
                mTextViewNotice.setVisibility(View.GONE);
            }
        }
    };

    /*
     * SupportButtonClickListener (PasswordSettingListener)
     */
    View.OnClickListener mSupportButtonClickListener = new View.OnClickListener()
    {
        // Behaviour follows the checked radio button, matching the text set by
        // mRadioCheckedListener.
        public void onClick(View view)
        {
            if (mRadioSignUp.isChecked())
            {
                // The policy URL comes from the "conf" shared preferences; when it is not set, the
                // string "undefined" is parsed as the URI.
                String policyUrl = AndroidUtil.getSharedPreferenceString(EmailAuthActivity.this,
                        "conf",
                        "policyUrl", "undefined");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(policyUrl));
                // With no app to handle the URI, ActivityNotFoundException is caught and a retry
                // toast shown, so the screen does not crash.
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(EmailAuthActivity.this,
                            R.string.msg_error_retry,
                            Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // The raw field text is taken without trim, unlike in the action button.
                String username = mEditTextEmail.getText().toString();
                // Only a truly empty field is rejected; the alert and focus send the user back to
                // the email field.
                if (username.equals(""))
                {
                    alert(TAG, getString(R.string.msg_input_email_username));
                    mEditTextEmail.requestFocus();
                }
                else
                {
                    showPasswordResetConfirmDialog(username);
                }
            }
        }
    };

    /*
     * ActionButtonClickListener
     */
    View.OnClickListener mActionButtonClickListener = new View.OnClickListener()
    {
        // Checks input, builds a User from it, then goes to sign-up or sign-in based on the
        // checked radio button.
        public void onClick(View view)
        {
            // Both values are trimmed, so surrounding spaces count neither toward the password
            // length nor against the email check.
            String email = mEditTextEmail.getText().toString().trim();
            String password = mEditTextPassword.getText().toString().trim();
            boolean validEmail = StringUtil.validateEmail(email);
            int passwordLength = password.length();

            Log.d(TAG, "*** validEmail = " + validEmail + ", passwordLength = " + passwordLength);

            // Both fields bad gives one combined message, e.g. an invalid email with a 4-character
            // password. A password must be 6 to 15 characters once trimmed.
            if (validEmail == false && (passwordLength < 6 || passwordLength > 15)) // invalid input
            {
                Toast.makeText(EmailAuthActivity.this,
                        R.string.msg_signup_invalid_input, Toast.LENGTH_SHORT).show();
            }
            else if (validEmail == false) // invalid email
            {
                // Valid length but bad email, e.g. "a@" with "secret12".
                Toast.makeText(EmailAuthActivity.this,
                        R.string.msg_signup_invalid_email, Toast.LENGTH_SHORT).show();
            }
            else if (passwordLength < 6 || passwordLength > 15)
            {
                // Valid email but a length outside 6..15, e.g. 5 or 16 characters.
                Toast.makeText(EmailAuthActivity.this,
                        R.string.msg_signup_invalid_password, Toast.LENGTH_SHORT).show();
            }
            else if (validEmail == true && passwordLength >= 6)
            {
                // Reaching this branch means the email is valid and the length is within 6..15.
                // The email serves as both username and email address, and the sign-up type is
                // "email".
                User user = new User();
                user.setSignUpType("email");
                user.setUsername(email);
                user.setPassword(password);
                user.setEmail(email);

                // If neither radio button is checked, nothing happens.
                if (mRadioSignUp.isChecked())
                {
                    continueSignUp(user);
                }
                else if (mRadioSignIn.isChecked())
                {
                    // Device information is added only for sign-in, before the call, so the
                    // request body carries it.
                    UserSession.setDeviceInformation(EmailAuthActivity.this, user);
                    signIn(user);
                }
            }
        }
    };

    /**
     * UserSessionManager.AccessTokenObtainedListener interface
     */

    @Override
    public void onAccessTokenObtained(User user, AccessToken accessToken, boolean success)
    {
        // Called by UserSessionManager through the listener registered in signIn.
        Log.d(TAG, " *** onAccessTokenObtained: " + success);

        // Only a failure is reported here; on success the sign-in callback already handles the
        // result and closes the screen.
        if (success == false)
        {
            Toast.makeText(EmailAuthActivity.this, getString(R.string.msg_fail_signin, "failed to get the access token"), Toast.LENGTH_SHORT).show();
        }
    }

}
