/*
 * Signs a user in and out with the Naver login SDK from a single button, and turns the signed-in
 * profile into a User for a listener. onCreateView binds the button, sets up the shared OAuthLogin
 * singleton through initData, and reads the stored login state. A click logs out and reports false
 * with a null user, or else starts the login activity. On success, that activity's handler runs
 * RequestApiTask, which then runs GetNaverUserDataApiTask to fetch the profile XML, parse it with
 * parseNaverUserXml and report true with the User. The SDK instance, button, context and listener
 * live in static fields shared with the static handler and tasks, so onCreateView and
 * setCallbackContainer must run before a click or a finished task uses them.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.reader.R;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The fragment is its own click listener; onCreateView registers it on the auth button.
 */
public class NaverAuthFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = NaverAuthFragment.class.getSimpleName();

    /**
     * These four values are passed to OAuthLogin.init in initData; being public and non-final,
     * other code can replace them, but only before onCreateView calls initData.
     */
    public static String OAUTH_CLIENT_ID = "YOUR_NAVER_CLIENT_ID";
    public static String OAUTH_CLIENT_SECRET = "YOUR_NAVER_CLIENT_SECRET";
    public static String OAUTH_CLIENT_NAME = "Login with Naver";
    public static String OAUTH_CALLBACK_INTENT = "com.torvodor.android.reader.OAUTH_LOGIN";

    /**
     * Assigned in initData and read by the static handler and tasks, which have no fragment
     * instance of their own.
     */
    private static OAuthLogin mOAuthLoginInstance;
    private static Button mButtonAuth;

    /**
     * Application context taken in onCreateView; every SDK call below passes it, so it must be set
     * before initData or any task runs.
     */
    private static Context mContext;

    public interface NaverSessionChangedListener {
        void onNaverSessionChanged(boolean status, User user);
    }

    /**
     * A weak reference, so get() yields null once the listener object has been collected.
     */
    private static WeakReference<NaverSessionChangedListener> mCallbackRef;
    /**
     * Accepts any object and casts it; a non-implementing object gets a ClassCastException naming
     * it, while null casts without error and leaves a reference to nothing.
     */
    public void setCallbackContainer(Object callback) {
        try {
            mCallbackRef = new WeakReference<NaverSessionChangedListener>((NaverSessionChangedListener) callback);
        } catch (ClassCastException e) {
            throw new ClassCastException(callback.toString() + " must implement NaverSessionChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_naver_login, container, false);
        // Must be set before initData, because init receives mContext.
        mContext = getActivity().getApplicationContext();

        mButtonAuth = (Button) rootView.findViewById(R.id.buttonNaverAuth);
        mButtonAuth.setOnClickListener(this);

        initData();

        // Asks the SDK for the state stored from an earlier session, which decides the initial UI
        // and, later, what a click does.
        OAuthLoginState status = mOAuthLoginInstance.getState(mContext);
        Log.d(TAG, "*** Naver login status = " + status.name());
        if (OAuthLoginState.OK.equals(status)) {
            // updateUI(true) changes nothing, so a signed-in session keeps the text the layout
            // gave the button.
            updateUI(true);
        }

        if (null != status) {

            long expiresAt = mOAuthLoginInstance.getExpiresAt(mContext);
            String tokenType = mOAuthLoginInstance.getTokenType(mContext);

            // The SDK expiry is in seconds and Date wants milliseconds, hence the factor 1000: a
            // value of 2 becomes 2000 ms.
            Log.d(TAG, "**** expiresAt = " + new Date(expiresAt * 1000));
            Log.d(TAG, "**** tokenType = " + tokenType);
        }

        return rootView;
    }

    private void initData() {
        mOAuthLoginInstance = OAuthLogin.getInstance();
        mOAuthLoginInstance.init(
                mContext,
                OAUTH_CLIENT_ID,
                OAUTH_CLIENT_SECRET,
                OAUTH_CLIENT_NAME,
                OAUTH_CALLBACK_INTENT
        );
    }

    /**
     * Static handler given to startOauthLoginActivity; the SDK calls run with whether the login
     * succeeded.
     */
    private static OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                long expiresAt = mOAuthLoginInstance.getExpiresAt(mContext);
                String tokenType = mOAuthLoginInstance.getTokenType(mContext);

                Log.d(TAG, "*** expiresAt = " + new Date(expiresAt * 1000));
                Log.d(TAG, "*** tokenType = " + tokenType);

                // Starts the chain that ends with the listener receiving the parsed user.
                new RequestApiTask().execute();
            } else {
                // A failed login is only logged; the listener is not told.
                String errorCode = mOAuthLoginInstance.getLastErrorCode(mContext).getCode();
                String errorDesc = mOAuthLoginInstance.getLastErrorDesc(mContext);
                Log.d(TAG, "*** errorCode:" + errorCode + ", errorDesc:" + errorDesc);
            }
        };
    };

    @Override
    public void onClick(View v) {
        // The state, not the button text, picks logout or login.
        OAuthLoginState status = mOAuthLoginInstance.getState(mContext);
        Log.d(TAG, "*** Naver login status = " + status.name());
        if (OAuthLoginState.OK.equals(status)) {

            // 1. 로그아웃
            mOAuthLoginInstance.logout(mContext);
            // 2. UI 설정
            updateUI(false);
            // Fragment callback
            mCallbackRef.get().onNaverSessionChanged(false, null);

        } else {
            // 1. 인증 요청
            mOAuthLoginInstance.startOauthLoginActivity(getActivity(), mOAuthLoginHandler);
        }
    }

    /**
     * Only the signed-out case sets text; true leaves the button as it is.
     */
    private void updateUI(boolean isSignedIn) {
        // 버튼 텍스트
        if (!isSignedIn) {
            mButtonAuth.setText(R.string.button_auth_naver);
        }
    }

    /**
     * Fills the given User in place from the profile XML and returns that same object; malformed
     * XML throws from parse before any field is set.
     */
    private static User parseNaverUserXml(String xmlString, User user) throws Exception {

        InputSource is = new InputSource(new StringReader(xmlString));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references stay as reference nodes instead of being replaced by their expanded
        // text.
        factory.setExpandEntityReferences(false);
        Document document = factory.newDocumentBuilder().parse(is);

        XPath xpath = XPathFactory.newInstance().newXPath();
        // Each XPath with NODE returns the first matching element anywhere under a response
        // element, or null when absent, which leaves the matching string null.
        Node nodeEmail = (Node) xpath.evaluate("//response/email", document, XPathConstants.NODE);
        Node nodeNickname = (Node) xpath.evaluate("//response/nickname", document, XPathConstants.NODE);
        Node nodeEncId = (Node) xpath.evaluate("//response/enc_id", document, XPathConstants.NODE);
        Node nodeProfileImage = (Node) xpath.evaluate("//response/profile_image", document, XPathConstants.NODE);
        Node nodeAge = (Node) xpath.evaluate("//response/age", document, XPathConstants.NODE);
        Node nodeGender = (Node) xpath.evaluate("//response/gender", document, XPathConstants.NODE);
        Node nodeId = (Node) xpath.evaluate("//response/id", document, XPathConstants.NODE);
        Node nodeBirthday = (Node) xpath.evaluate("//response/birthday", document, XPathConstants.NODE);

        String naverUserId = null;
        String personName = null;
        String email = null;
        String personPhotoUrl = null;
        String nickname = null;
        String gender = null;
        String birthday = null;
        String ageRange = null;

        if (null != nodeId) {
            naverUserId = nodeId.getTextContent();
        }

        if (null != nodeNickname) {
            nickname = nodeNickname.getTextContent();
        }
        // The nickname doubles as the full name
        personName = nickname;
        if (null != nodeEmail) {
            email = nodeEmail.getTextContent();
        }
        if (null != nodeProfileImage) {
            personPhotoUrl = nodeProfileImage.getTextContent();
        }
        if (null != nodeGender) {
            gender = nodeGender.getTextContent();
        }
        if (null != nodeBirthday) {
            birthday = nodeBirthday.getTextContent();
        }
        if (null != nodeAge) {
            ageRange = nodeAge.getTextContent();
        }

        Log.e(TAG, "*** Naver user [id: " + naverUserId  + ", name: " + personName
                + ", nickname: " + nickname + ", email: " + email + ", gender: " + gender
                + ", birthday: " + birthday + ", ageRange: " + ageRange
                + ", image: " + personPhotoUrl + "]");

        // Gender is upper-cased when present, so "m" is stored as "M".
        if (null != gender) { gender = gender.toUpperCase(); }
        // The id gets an "n_" prefix: id "12345" gives "n_12345"; a missing id gives "n_null"
        // through string concatenation.
        String username = "n_" + naverUserId;

        String signupType = "naver";

        // Set user info
        user.setSignUpType(signupType);
        user.setUsername(username);
        user.setFullName(personName);
        user.setNickname(nickname);
        user.setEmail(email);
        user.setProfileImageUrl(personPhotoUrl);
        user.setGender(gender);
        user.setAgeRange(ageRange);

        return user;
    }

    /**
     * Fetches the profile XML off the main thread and reports the parsed user on it.
     */
    private static class GetNaverUserDataApiTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... args) {
            // 인증 정보를 이용하여 접속 정보를 담고 있는 문자열을 반환
            OAuthLogin oauthInstance = OAuthLogin.getInstance();
            String url = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
            // Uses the token stored by the login, read through the SDK singleton.
            String at = oauthInstance.getAccessToken(mContext);

            String resultstr = oauthInstance.requestApi(mContext, at, url);
            return resultstr;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "*** GetNaverUserDataApiTask = " + result );

            try {
                // Any parse failure is logged and the listener is not called.
                User myUser = parseNaverUserXml(result, new User());

                // Fragment callback
                mCallbackRef.get().onNaverSessionChanged(true, myUser);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        };
    }

    /**
     * Refreshes the access token, then fetches the profile whatever the refresh returned.
     */
    private static class RefreshTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String res = mOAuthLoginInstance.refreshAccessToken(mContext);
            return res;
        }

        protected void onPostExecute(String res) {
            new GetNaverUserDataApiTask().execute();
        }

    }

    /**
     * The profile response here is only logged; the following GetNaverUserDataApiTask requests the
     * same URL again and parses that second response.
     */
    private static class RequestApiTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
            String at = mOAuthLoginInstance.getAccessToken(mContext);
            return mOAuthLoginInstance.requestApi(mContext, at, url);
        }

        @Override
        protected void onPostExecute(String content) {
            Log.d(TAG, "*** RequestApiTask = " + content );

            new GetNaverUserDataApiTask().execute();
        }

    }

    private static class DeleteTokenTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Logs out and deletes the token in the background; a false result only logs the last
            // SDK error code and description.
            boolean isSuccessDeleteToken = mOAuthLoginInstance.logoutAndDeleteToken(mContext);
            if (!isSuccessDeleteToken) {
                Log.d(TAG, "errorCode:" + mOAuthLoginInstance.getLastErrorCode(mContext));
                Log.d(TAG, "errorDesc:" + mOAuthLoginInstance.getLastErrorDesc(mContext));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {

        }
    }

}
