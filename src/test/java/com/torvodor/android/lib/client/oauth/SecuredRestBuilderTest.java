/*
 * Exercises the secured service client against the backend URL from
 * AndroidUtil.getSecuredServiceUrl. It covers four cases: sign-in with bad credentials, renewal of
 * an expired access token, a renewal that cannot succeed, and the conf preference that overrides
 * the secured URL. The two token tests sign in the demo user, make the stored token look old with
 * expireStoredToken, and then call the service. Each expected failure arrives as an IOException
 * whose cause, or message, shows which case was hit.
 */
package com.torvodor.android.lib.client.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserPrefConsts;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.SvcConsts;
import com.torvodor.android.reader.endpoint.UserAccountSvc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.UnknownHostException;

@RunWith(RobolectricTestRunner.class)
public class SecuredRestBuilderTest {

    private Context mContext;
    private String mUrl;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        // The URL is read once per test. The URL test reads it again after writing the preference,
        // because mUrl would not follow the change.
        mUrl = AndroidUtil.getSecuredServiceUrl(mContext);
    }

    @Test
    public void aWrongPasswordFailsWithBadRequestAsTheCause() throws Exception {
        User user = new User();
        user.setUsername(TestSupport.DEMO_USERNAME);
        user.setPassword("wrong-pass");
        try {
            // The four-argument init carries the username and the wrong password. The failure must
            // be an IOException wrapping BadRequestException, with "Bad credentials" in its
            // message.
            UserAccountSvc.init(mContext, mUrl, TestSupport.DEMO_USERNAME, "wrong-pass").signIn(user).execute();
            // An AssertionError is not an IOException, so the catch below does not swallow it, and
            // a sign-in that succeeds fails the test.
            throw new AssertionError("signed in with a wrong password");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof BadRequestException);
            assertTrue(e.getMessage().contains("Bad credentials"));
        }
    }

    @Test
    public void anExpiredTokenIsRenewedWithItsRefreshToken() throws Exception {
        TestSupport.signInDemoUser(mContext);
        UserSession session = UserSessionManager.getInstance(mContext).getSession();
        // The token is kept from before the expiry so it can be compared with the one saved after
        // the call.
        AccessToken token = session.getAccessToken(mContext);
        expireStoredToken();

        User found = UserAccountSvc.init(mContext, mUrl, true)
                .findByUsername(TestSupport.DEMO_USERNAME, "d").execute().body();

        assertEquals("Demo Reader", found.getFullName());
        AccessToken renewed = session.getAccessToken(mContext);
        // The access token must change while the refresh token stays the same, so the renewal
        // reused the stored refresh token.
        assertNotEquals(token.getAccessToken(), renewed.getAccessToken());
        assertEquals(token.getRefreshToken(), renewed.getRefreshToken());
    }

    @Test
    public void aTokenThatCannotBeRenewedGivesTrustedTokenExpired() throws Exception {
        TestSupport.signInDemoUser(mContext);
        UserSession session = UserSessionManager.getInstance(mContext).getSession();
        AccessToken token = session.getAccessToken(mContext);
        // The stored refresh token is replaced before expiry, so the renewal that the expired
        // timestamp forces cannot succeed.
        token.setRefreshToken("revoked-refresh-token");
        session.saveAccessToken(mContext, token);
        expireStoredToken();

        try {
            UserAccountSvc.init(mContext, mUrl, true).findByUsername(TestSupport.DEMO_USERNAME, "d").execute();
            throw new AssertionError("an expired token was used");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof TrustedTokenExpiredException);
        }
    }

    @Test
    public void theServiceUrlFollowsTheConfPreferences() throws Exception {
        assertEquals(SvcConsts.DEFAULT_SVC_SSL_URL, AndroidUtil.getSecuredServiceUrl(mContext));
        // sign-in and the API calls with tokens go over TLS
        assertTrue(AndroidUtil.getSecuredServiceUrl(mContext).startsWith("https://"));

        // Writing apiSvcSslUrl into the "conf" preferences changes only the secured URL. The plain
        // service URL still returns its default, as the next asserts show.
        AndroidUtil.putSharedPreferenceString(mContext, "conf", "apiSvcSslUrl", "http://api.unknown-host.example:9190");
        String url = AndroidUtil.getSecuredServiceUrl(mContext);
        assertEquals("http://api.unknown-host.example:9190", url);
        assertEquals(SvcConsts.DEFAULT_SVC_URL, AndroidUtil.getServiceUrl(mContext));
        try {
            // The host does not resolve, so the call throws UnknownHostException naming it, which
            // proves the request used the overridden URL.
            UserAccountSvc.init(mContext, url).existByUsername(TestSupport.DEMO_USERNAME).execute();
            throw new AssertionError("reached a host that is not in the conf");
        } catch (UnknownHostException e) {
            assertTrue(e.getMessage().contains("api.unknown-host.example"));
        }
    }

    /** The stored token was saved two hours ago; the stand-in gives tokens one hour. */
    private void expireStoredToken() {
        // Only the saved timestamp is moved back; the token strings stay as they were. 2 * 3600 *
        // 1000L is 7,200,000 ms.
        AndroidUtil.putSharedPreferenceLong(mContext, UserPrefConsts.PREF_NAME_OAUTH,
                UserPrefConsts.PREF_KEY_OAUTH_TIMESTAMP, System.currentTimeMillis() - 2 * 3600 * 1000L);
    }
}
