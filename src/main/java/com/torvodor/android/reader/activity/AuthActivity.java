/*
 * Each of the three social fragments reports a session change to this activity. For a signed-in
 * user, the activity registers itself under TAG with UserSessionManager and passes the user on.
 * The manager's onAccessTokenObtained then either closes the screen with result 100 or shows a
 * failure toast and leaves it open. Activity results are routed by request code: a successful
 * e-mail sign-in closes this screen the same way, and Google and Facebook codes go on to their
 * fragments. onDestroy removes the TAG listener, so the manager stops reporting to a finished
 * screen.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.client.oauth.AccessToken;
import com.torvodor.android.reader.R;

/**
 * Sign-in screen: e-mail (EmailAuthActivity), Facebook, Naver and Google. On success it returns
 * result 100 with the intent it was started with, so the caller's "position" extra comes back.
 */
public class AuthActivity extends BaseActivity implements
        FacebookAuthFragment.FacebookSessionChangedListener,
        NaverAuthFragment.NaverSessionChangedListener,
        GoogleAuthFragment_old.GooglePlusSessionChangedListener,
        UserSessionManager.AccessTokenObtainedListener {

    private static final String TAG = AuthActivity.class.getSimpleName();
    private static final String SCREEN_NAME = "Auth";

    private static final int REQUEST_CODE_EMAIL_AUTH = 60;

    private FacebookAuthFragment mFacebookAuthFragment;
    private GoogleAuthFragment_old mGoogleAuthFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mFacebookAuthFragment = (FacebookAuthFragment) fragmentManager.findFragmentById(R.id.fragmentFacebookAuth);
        // Each fragment gets this activity as its callback container, which the three
        // SessionChanged methods below serve.
        mFacebookAuthFragment.setCallbackContainer(this);
        ((NaverAuthFragment) fragmentManager.findFragmentById(R.id.fragmentNaverAuth)).setCallbackContainer(this);
        // The Facebook and Google fragments are kept in fields because onActivityResult forwards
        // results to them; the Naver one is needed only here.
        mGoogleAuthFragment = (GoogleAuthFragment_old) fragmentManager.findFragmentById(R.id.fragmentGoogleAuth);
        mGoogleAuthFragment.setCallbackContainer(this);

        findViewById(R.id.buttonEmailAuth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AuthActivity.this, EmailAuthActivity.class), REQUEST_CODE_EMAIL_AUTH);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, under the same TAG it was added with in
        // signInWithSocial.
        UserSessionManager.getInstance(getApplicationContext()).removeAccessTokenObtainedListener(TAG);
        super.onDestroy();
    }

    /**
     * EmailAuthActivity returns 100 once signed in. Google's sign-in resolution (request 40) and a
     * Facebook login started on this activity report here and go on to their fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Only 100 counts as success; any other result from the e-mail screen leaves this screen
        // open.
        if (requestCode == REQUEST_CODE_EMAIL_AUTH && resultCode == 100) {
            setResult(100, getIntent());
            finish();
        } else if (requestCode == GoogleAuthFragment_old.REQUEST_CODE_SIGN_IN) {
            // The request code is the fragment's own constant, so the result is handed on
            // unchanged.
            mGoogleAuthFragment.onActivityResult(requestCode, resultCode, data);
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // isFacebookRequestCode matches the SDK's reserved request codes, so a login started
            // by the fragment comes back to it.
            mFacebookAuthFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFacebookSessionChanged(boolean isLoggedIn, User user) {
        signInWithSocial(isLoggedIn, user);
    }

    @Override
    public void onNaverSessionChanged(boolean status, User user) {
        signInWithSocial(status, user);
    }

    @Override
    public void onGooglePlusSessionChanged(boolean isLogin, User user) {
        signInWithSocial(isLogin, user);
    }

    /**
     * A user signed in to a social service is signed in to the backend; onAccessTokenObtained
     * reports the outcome (an e-mail sign-in reports to EmailAuthActivity). A social sign-out
     * changes nothing here.
     */
    private void signInWithSocial(boolean isSignedIn, User user) {
        if (isSignedIn && user != null) {
            Log.d(TAG, "*** signInWithSocial: " + user.getUsername());
            UserSessionManager sessionManager = UserSessionManager.getInstance(getApplicationContext());
            // Registered before signedInWithSocial is called, so the result reaches this screen
            // even if it is reported at once.
            sessionManager.addAccessTokenObtainedListener(TAG, this);
            sessionManager.signedInWithSocial(getApplicationContext(), user);

            // The event label is the user's sign-up type, which tells the services apart in
            // analytics.
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(SCREEN_NAME)
                    .setAction("signInWithSocial")
                    .setLabel(user.getSignUpType())
                    .build());
        }
    }

    @Override
    public void onAccessTokenObtained(User user, AccessToken accessToken, boolean success) {
        Log.d(TAG, "*** onAccessTokenObtained: " + success);

        // Success gives the same result as an e-mail sign-in: 100 with the starting intent.
        if (success) {
            Toast.makeText(this, R.string.msg_success_signin, Toast.LENGTH_SHORT).show();
            setResult(100, getIntent());
            finish();
        } else {
            // On failure the screen stays open for another attempt, and the listener stays
            // registered until onDestroy.
            Toast.makeText(this, getString(R.string.msg_fail_signin, "failed to get the access token"), Toast.LENGTH_SHORT).show();
        }
    }
}
