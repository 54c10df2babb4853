/*
 * Runs the Facebook login button for the reader and reports the signed-in profile to a host
 * listener. onCreate initializes the SDK if needed and registers a login callback with a
 * CallbackManager, and onActivityResult forwards login results to that manager so the callback
 * fires. On success a Graph "me" request fetches profile fields asynchronously, and getUserData
 * turns them into a User for the listener. Each onResume reads the SDK's current access token,
 * stores its token and expiry in shared preferences, and rewires the button to sign in or sign
 * out. setCallbackContainer must be called before sign-out or a completed profile request, since
 * both call the listener.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

public class FacebookAuthFragment extends BaseFragment {

    // Just log tag that shows our LogCat messages.
    private static final String TAG = FacebookAuthFragment.class.getSimpleName();

    /**
     * The single auth button; checkAuthButton swaps its click listener between sign-in and
     * sign-out to match the current token.
     */
    private Button mButtonAuth;

    /**
     * Held weakly so this fragment does not keep the listener reachable; it is filled only by
     * setCallbackContainer.
     */
    private WeakReference<FacebookSessionChangedListener> mCallbackRef;

    public interface FacebookSessionChangedListener {
        void onFacebookSessionChanged(boolean isLoggedIn, User user);
    }

    /**
     * The cast happens here, so a container that does not implement the listener fails now with a
     * descriptive message instead of later at callback time.
     */
    public void setCallbackContainer(Object container) {
        try {
            mCallbackRef = new WeakReference<FacebookSessionChangedListener>((FacebookSessionChangedListener) container);
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString()
                    + " must implement FacebookSessionChangedListener");
        }
    }

    /**
     * Created in onCreate and fed in onActivityResult; login outcomes reach the FacebookCallback
     * only through this manager.
     */
    CallbackManager mCallbackManager;

    /**
     * Any current token counts as signed in; its expiry is not checked here.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    private void onClickSignIn() {
        Log.d(TAG, "*** onClickSignIn");

        // Passing the fragment makes the SDK return the login result to this fragment's
        // onActivityResult, which hands it to mCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(FacebookAuthFragment.this, Arrays.asList("public_profile", "email"));
    }

    private void onClickSignOut() {
        // Clears the SDK's current token first, so the checkAuthButton call below sees isLoggedIn
        // as false and rewires the button to sign-in.
        LoginManager.getInstance().logOut();

        // update authentication button and call back
        checkAuthButton();
        mCallbackRef.get().onFacebookSessionChanged(false, null);
    }

    private void checkAuthButton() {
        if (isLoggedIn()) {
            updateUI(true);

            // change button on click listener to sign out
            mButtonAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSignOut();
                }
            });
        } else {
            updateUI(false);

            // change button on click listener to sign in
            mButtonAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSignIn();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The button starts wired to sign-in; onResume then runs onSessionStateChange, which
        // rewires it to match the token.
        View view = inflater.inflate(R.layout.fragment_facebook_login, container, false);

        mButtonAuth = (Button) view.findViewById(R.id.buttonFacebookAuth);
        mButtonAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSignIn();
            }
        });

        return view;
    }

    /**
     * Runs on every resume. The token string and its expiry, as epoch milliseconds from
     * Date.getTime, go into the "facebook" preferences only when present; nothing is removed when
     * signed out.
     */
    private void onSessionStateChange() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            Log.i(TAG, "*** Facebook is signed in...");

            if (accessToken.getToken() != null) {
                AndroidUtil.putSharedPreferenceString(getActivity().getApplicationContext(),
                        "facebook", "facebook.access.token", accessToken.getToken());
            }

            if (accessToken.getExpires() != null) {
                AndroidUtil.putSharedPreferenceLong(getActivity().getApplicationContext(),
                        "facebook", "facebook.access.token.expires", accessToken.getExpires().getTime());
            }

        } else {
            Log.i(TAG, "*** Facebook is not signed in...");
        }

        checkAuthButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the SDK once, before the CallbackManager and LoginManager below are used.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        }

        mCallbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton and is reached only through
        // mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                Log.d(TAG, "Facebook login success");

                Bundle parameters = new Bundle();
                // Comma-separated Graph fields for the request; getUserData reads id, name,
                // first_name, last_name, email, gender and updated_time.
                parameters.putString("fields", "id, name, first_name, last_name, email, gender, birthday, link, locale, timezone, updated_time, verified");

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),  new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        if (response.getError() != null) {
                            // On a Graph error no User is built and the listener is not called.
                            System.out.println("ERROR " + response.getError().toString());
                        } else {

                            String jsonResult = String.valueOf(jsonObject);
                            Log.d(TAG, "JSON Result = " + jsonResult);

                            String resp = String.valueOf(response.getJSONObject());
                            Log.d(TAG, "JSON response = " + resp);

                            getUserData(jsonObject, response);
                        }
                    }
                });

                request.setParameters(parameters);
                // Returns at once; onCompleted above runs when the Graph response arrives.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
              Log.e(TAG, "Facebook login error: " + exception.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        onSessionStateChange();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Without this forward the login callback registered in onCreate never receives the
        // result.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Optional fields read with optString become empty when absent, for example when the user
     * withholds email. Any other exception is logged and swallowed, so the listener is then never
     * called for that login.
     */
    private void getUserData(JSONObject jsonObject, GraphResponse response) {
        try {
            if (response != null) {

                // id is read with getString, so a missing id throws and ends in the catch below
                // without a callback.
                String fbUserId = jsonObject.getString("id");
                String fbUsername = jsonObject.optString("name");
                String firstName = jsonObject.optString("first_name");
                String lastName = jsonObject.optString("last_name");
                String email = jsonObject.optString("email");
                String gender = jsonObject.optString("gender");
                String updatedTime = jsonObject.optString("updated_time");

                // First and last names are joined with one space only when both are non-empty, for
                // example "Ann" and "Lee" give "Ann Lee", and only "Lee" gives "Lee".
                StringBuilder sbFullName = new StringBuilder();
                if (firstName != null && !firstName.equals("")) {
                    sbFullName.append(firstName);
                }
                if (lastName != null && !lastName.equals("")) {
                    if (sbFullName.length() > 0) {
                        sbFullName.append(" ");
                    }
                    sbFullName.append(lastName);
                }

                // The profile image address is built from the user id alone, asking for the large
                // picture size.
                String profileImgUrl = "https://graph.facebook.com/" + fbUserId + "/picture?type=large";

                Log.e(TAG, "*** Facebook user [id: " + fbUserId + ", username: " + fbUsername +
                        ", first_name: " + firstName + ", last_name: " + lastName +
                        ", email: " + email + ", gender: " + gender +
                        ", updated_time: " + updatedTime +
                        ", profileImageUrl: " + profileImgUrl +
                        "]");


                // The app username is the Facebook id with an "f_" prefix, for example id 42 gives
                // "f_42".
                String username = "f_" + fbUserId;
                User myUser = new User();
                myUser.setSignUpType("facebook");
                myUser.setUsername(username);
                myUser.setFullName(fbUsername);
                // Gender is matched case-insensitively to "M" or "F"; any other value, including
                // the empty string from optString, leaves gender unset.
                if (gender.equalsIgnoreCase("male")) {
                    myUser.setGender("M");
                } else if (gender.equalsIgnoreCase("female")) {
                    myUser.setGender("F");
                }
                myUser.setEmail(email);
                myUser.setProfileImageUrl(profileImgUrl);

                // call back
                mCallbackRef.get().onFacebookSessionChanged(isLoggedIn(), myUser);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sets the sign-in label only when signed out; when signed in the button text is left as it
     * is.
     */
    private void updateUI(boolean isSignedIn) {
        if (!isSignedIn) {
            mButtonAuth.setText(R.string.button_auth_facebook);
        }
    }

}
