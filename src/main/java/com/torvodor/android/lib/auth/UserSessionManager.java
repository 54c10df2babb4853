/*
 * Keeps the process-wide sign-in state and runs sign-in and sign-out against the backend,
 * reporting each outcome to listeners registered by key. Email sign-in goes straight to the token
 * step, while social sign-in first calls the backend's simple sign-in for the account id and
 * password. The token step saves the user, obtains a token by password grant inside a
 * CallableTask, saves the token and refreshes the stored user from the backend. Only after all of
 * that is the session marked signed in. A failed sign-in clears the stored session, whereas a
 * failed backend sign-out leaves it in place.
 */
package com.torvodor.android.lib.auth;

import android.content.Context;
import android.util.Log;

import com.torvodor.android.lib.client.oauth.AccessToken;
import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.CallableTask;
import com.torvodor.android.lib.util.TaskCallback;
import com.torvodor.android.reader.endpoint.UserAccountSvc;
import com.torvodor.android.reader.endpoint.UserAccountSvcApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Owns the one UserSession of the process: signs users in (trusted OAuth token) and out, and
 * tells the registered listeners, on the main thread.
 */
public class UserSessionManager {

    private static final String TAG = "UserSessionManager";

    /**
     * The client id the password grant authenticates as; no secret is set here, so
     * SecuredRestBuilder sends its default empty secret.
     */
    private static final String TRUSTED_CLIENT_ID = "trusted-client";

    /**
     * Created lazily in getInstance under the class lock, then kept for the life of the process.
     */
    private static UserSessionManager sInstance;

    /**
     * The single session object, so every listener receives this same instance.
     */
    private final UserSession mSession = new UserSession();
    /**
     * Keyed, so registering again under a key replaces the earlier listener instead of adding a
     * second one.
     */
    private final Map<String, UserSessionChangedListener> mSessionChangedListeners =
            new HashMap<String, UserSessionChangedListener>();
    private final Map<String, AccessTokenObtainedListener> mAccessTokenObtainedListeners =
            new HashMap<String, AccessTokenObtainedListener>();

    public interface UserSessionChangedListener {

        public void onUserSessionChanged(UserSession userSession);

        public void onUserSignedOut(UserSession userSession);

        public void onUserSignedInFailed(UserSession userSession, Throwable t);

        public void onUserSignedOutFailed(UserSession userSession, Throwable t);
    }

    public interface AccessTokenObtainedListener {

        public void onAccessTokenObtained(User user, AccessToken accessToken, boolean success);
    }

    /**
     * Synchronized, so two threads racing on first use cannot build two managers.
     */
    public static synchronized UserSessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserSessionManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The session starts signed in when a user and a token are stored.
     */
    private UserSessionManager(Context context) {
        // A stored user without a token, or a token without a user, starts the session signed out.
        mSession.setSignedIn(mSession.getUser(context) != null && mSession.getAccessToken(context) != null);
    }

    public UserSession getSession() {
        return mSession;
    }

    public void addCallbackContainer(String key, UserSessionChangedListener listener) {
        mSessionChangedListeners.put(key, listener);
    }

    public void addAccessTokenObtainedListener(String key, AccessTokenObtainedListener listener) {
        mAccessTokenObtainedListeners.put(key, listener);
    }

    public void removeAccessTokenObtainedListener(String key) {
        mAccessTokenObtainedListeners.remove(key);
    }

    /**
     * Keeps the user's new data and tells the listeners, so that the screens show it.
     */
    public void saveUser(Context context, User user) {
        mSession.saveUser(context, user);
        // The loop runs over a copy of the values, so a listener that registers or removes
        // listeners during its callback does not disturb the iteration; every loop below does the
        // same.
        for (UserSessionChangedListener listener : new ArrayList<UserSessionChangedListener>(mSessionChangedListeners.values())) {
            listener.onUserSessionChanged(mSession);
        }
    }

    /**
     * After the backend accepted the user's email and password: keeps the user and obtains the
     * trusted token with them.
     */
    public void signedInWithEmail(Context context, User user) {
        // The password the user typed is the one exchanged for the token, unlike social sign-in,
        // where the backend supplies it.
        signIn(context, user, user.getPassword());
    }

    /**
     * Signs a Facebook, Naver or Google user in to the backend, which answers the user with its
     * id and the password of the account; then obtains the trusted token as for email.
     */
    public void signedInWithSocial(final Context context, final User user) {
        // Runs before simpleSignIn because the request sends this same user object.
        UserSession.setDeviceInformation(context, user);
        UserAccountSvcApi svc = UserAccountSvc.init(context, AndroidUtil.getSecuredServiceUrl(context));
        svc.simpleSignIn(user).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                // A non-2xx answer becomes an IOException carrying the code and message, for
                // example "409 - Conflict", so both failure paths reach signInFailed the same way.
                if (response.isSuccess()) {
                    User result = response.body();
                    // Only the id is taken from the answer; the rest of the user stays as the
                    // client sent it until getUserAccountData replaces it after the token arrives.
                    user.setId(result.getId());
                    signIn(context, user, result.getPassword());
                } else {
                    signInFailed(context, user, new IOException(response.code() + " - " + response.message()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                signInFailed(context, user, t);
            }
        });
    }

    private void signIn(final Context context, final User user, String password) {
        // Saved before the token request so the session already holds the user; if the request
        // fails, signInFailed clears it again.
        mSession.saveUser(context, user);

        final SecuredRestBuilder builder = new SecuredRestBuilder()
                .setContext(context)
                .setLoginEndpoint(AndroidUtil.getSecuredServiceUrl(context) + "/oauth/token")
                .setUsername(user.getUsername())
                .setPassword(password)
                .setClientId(TRUSTED_CLIENT_ID);

        CallableTask.invoke(new Callable<AccessToken>() {
            @Override
            public AccessToken call() throws Exception {
                // With the token, the session keeps the account as the backend has it (its name,
                // picture and the like), not only what the sign-in answered.
                AccessToken accessToken = builder.getAccessToken();
                mSession.saveAccessToken(context, accessToken);
                // Waits up to 5 seconds. Lookup errors and timeouts are caught and logged inside
                // getUserAccountData, so a slow or failed lookup still lets the sign-in succeed
                // with the user saved earlier.
                getUserAccountData(context, user.getUsername(), user.getUserDevice().getDeviceId(), 5);
                return accessToken;
            }
        }, new TaskCallback<AccessToken>() {
            @Override
            public void success(AccessToken accessToken) {
                // Set only once the token and the user data are stored, and before any listener
                // runs, so listeners see the final state; token listeners are called first, then
                // session listeners.
                mSession.setSignedIn(true);
                for (AccessTokenObtainedListener listener : new ArrayList<AccessTokenObtainedListener>(mAccessTokenObtainedListeners.values())) {
                    listener.onAccessTokenObtained(user, accessToken, true);
                }
                for (UserSessionChangedListener listener : new ArrayList<UserSessionChangedListener>(mSessionChangedListeners.values())) {
                    listener.onUserSessionChanged(mSession);
                }
            }

            @Override
            public void error(Exception e) {
                signInFailed(context, user, e);
            }
        });
    }

    private void signInFailed(Context context, User user, Throwable t) {
        Log.e(TAG, "*** sign-in failed: " + t.getMessage(), t);
        // Clears the whole session, so a user that signIn saved before the failure does not
        // linger; token listeners then receive a null token and false.
        mSession.clearAll(context);
        for (AccessTokenObtainedListener listener : new ArrayList<AccessTokenObtainedListener>(mAccessTokenObtainedListeners.values())) {
            listener.onAccessTokenObtained(user, null, false);
        }
        for (UserSessionChangedListener listener : new ArrayList<UserSessionChangedListener>(mSessionChangedListeners.values())) {
            listener.onUserSignedInFailed(mSession, t);
        }
    }

    /**
     * Signs the user out of the backend first when callServer is true, then clears the session.
     * When the backend sign-out fails the session is kept.
     */
    public void signOut(final Context context, boolean callServer) {
        // Without the server call, the session is cleared at once and listeners hear of it within
        // this call.
        if (!callServer) {
            signedOut(context);
            return;
        }

        // The stored user's id and device id identify what to sign out, so a stored user with a
        // device is required on this path.
        User user = mSession.getUser(context);
        UserAccountSvcApi svc = UserAccountSvc.init(context, AndroidUtil.getSecuredServiceUrl(context), true);
        svc.signOut(user.getId(), user.getUserDevice().getDeviceId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    signedOut(context);
                } else {
                    signOutFailed(new IOException(response.code() + " - " + response.message()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                signOutFailed(t);
            }
        });
    }

    /**
     * Each listener gets onUserSignedOut and then onUserSessionChanged before the next listener is
     * called.
     */
    private void signedOut(Context context) {
        mSession.clearAll(context);
        for (UserSessionChangedListener listener : new ArrayList<UserSessionChangedListener>(mSessionChangedListeners.values())) {
            listener.onUserSignedOut(mSession);
            listener.onUserSessionChanged(mSession);
        }
    }

    /**
     * Unlike a failed sign-in, the session is not cleared here, so the user stays signed in
     * locally.
     */
    private void signOutFailed(Throwable t) {
        Log.e(TAG, "*** sign-out failed: " + t.getMessage(), t);
        for (UserSessionChangedListener listener : new ArrayList<UserSessionChangedListener>(mSessionChangedListeners.values())) {
            listener.onUserSignedOutFailed(mSession, t);
        }
    }

    /**
     * Replaces the stored user with the backend's account data. Blocks the caller for at most
     * timeoutSeconds; when the answer does not come in time or fails, the stored user stays.
     */
    public void getUserAccountData(Context context, String username, String deviceId, int timeoutSeconds) {
        // The call is built on the calling thread and only executed on the new one, so after a
        // timeout this same call can be cancelled.
        final Call<User> call = UserAccountSvc.init(context, AndroidUtil.getSecuredServiceUrl(context), true)
                .findByUsername(username, deviceId);
        FutureTask<Response<User>> task = new FutureTask<Response<User>>(new Callable<Response<User>>() {
            @Override
            public Response<User> call() throws Exception {
                return call.execute();
            }
        });
        // A new plain thread per lookup; task.get below blocks the caller while it runs.
        new Thread(task).start();

        try {
            // For example, with 5 seconds, a lookup that answers after 7 seconds raises a
            // TimeoutException, which the catch below handles.
            Response<User> response = task.get(timeoutSeconds, TimeUnit.SECONDS);
            if (response.isSuccess()) {
                mSession.saveUser(context, response.body());
            } else {
                Log.e(TAG, "*** getUserAccountData: " + response.code() + " - " + response.message());
            }
        } catch (Exception e) {
            // Timeouts, interruptions and the call's own exceptions, which arrive wrapped in an
            // ExecutionException, all end up here and are only logged.
            Log.e(TAG, "*** getUserAccountData: " + e.getMessage(), e);
            // Cancelling stops a call still in flight after a timeout; on a call that has already
            // finished it has no effect.
            call.cancel();
        }
    }

}
