// Stand-in for OAuthLogin of the Naver login SDK, which no registry here serves.
// A login that never signs in: there is no Naver service to reach, so every attempt ends in failure
// (reported to the handler on the main thread), the state stays NEED_LOGIN and there are no tokens.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

public class OAuthLogin {

    private static OAuthLogin sInstance;

    private OAuthErrorCode mLastErrorCode = OAuthErrorCode.NONE;
    private String mLastErrorDesc = "";

    private OAuthLogin() {
    }

    public static synchronized OAuthLogin getInstance() {
        if (sInstance == null) {
            sInstance = new OAuthLogin();
        }
        return sInstance;
    }

    /**
     * The client id, secret, name and callback only identify the app to the Naver service, which
     * the stand-in never reaches.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName, String callbackIntent) {
    }

    public OAuthLoginState getState(Context context) {
        return OAuthLoginState.NEED_LOGIN;
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLastErrorCode = OAuthErrorCode.CLIENT_ERROR_CONNECTION_ERROR;
                mLastErrorDesc = "The Naver login service cannot be reached.";
                handler.run(false);
            }
        });
    }

    public String getAccessToken(Context context) {
        return null;
    }

    public String getTokenType(Context context) {
        return null;
    }

    public long getExpiresAt(Context context) {
        return 0;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return mLastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return mLastErrorDesc;
    }

    /**
     * Without a token there is nothing to refresh.
     */
    public String refreshAccessToken(Context context) {
        return null;
    }

    /**
     * Without a token there is no API call to make.
     */
    public String requestApi(Context context, String accessToken, String url) {
        return null;
    }

    /**
     * Nothing is stored, so there is nothing to clear.
     */
    public void logout(Context context) {
    }

    /**
     * There is no token to delete, so this fails like the real call without one.
     */
    public boolean logoutAndDeleteToken(Context context) {
        return false;
    }
}
