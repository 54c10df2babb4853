/*
 * Drives UserSessionManager against the local Backend through a full e-mail sign-up and sign-in, a
 * rejected password and a sign-out. Each test registers a listener on the process-wide manager,
 * triggers an asynchronous call, and then idles the main looper with waitFor until the listener
 * has fired, because results are delivered there. Setting the static sInstance to null forces
 * getInstance to build a new manager, so the assertions after it check what the manager restores
 * from stored preferences rather than what it holds in memory.
 */
package com.torvodor.android.lib.auth;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.AccessToken;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.UserAccountSvc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {

    private Context mContext;
    private String mUrl;

    @Before
    public void setUp() {
        // This must run before getInstance below: it reloads the backend's seed data and clears
        // the cached manager, so no session carries over from an earlier test in the same
        // Robolectric run.
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        mUrl = AndroidUtil.getSecuredServiceUrl(mContext);
    }

    @Test
    public void aNewUserSignsUpSignsInAndStaysSignedIn() throws Exception {
        User user = new User();
        user.setSignUpType("email");
        user.setUsername("new.reader@mail.example");
        user.setEmail("new.reader@mail.example");
        user.setPassword("secret-77");
        user.setFullName("New Reader");
        // The sign-up call answers with the new id as a string body; it is parsed and set on the
        // user, so the sign-in below refers to the account just created.
        long id = Long.parseLong(UserAccountSvc.init(mContext, mUrl).signUp(user).execute().body());
        user.setId(id);

        // Collects each success flag in call order; the test reads only the first.
        final List<Boolean> obtained = new ArrayList<Boolean>();
        UserSessionManager manager = UserSessionManager.getInstance(mContext);
        manager.addAccessTokenObtainedListener("test", new UserSessionManager.AccessTokenObtainedListener() {
            @Override
            public void onAccessTokenObtained(User u, AccessToken token, boolean success) {
                obtained.add(success);
            }
        });
        // Hands the manager a separate User object built from the signed-up one.
        manager.signedInWithEmail(mContext, new User(user));
        // Sign-in completes asynchronously; waitFor idles the main looper until the listener has
        // recorded a result, and fails after 20 seconds.
        waitFor(() -> !obtained.isEmpty());

        assertEquals(Boolean.TRUE, obtained.get(0));
        assertTrue(manager.getSession().isSignedIn());
        // Checks that the obtained token carries a refresh token, not just an access token.
        assertNotNull(manager.getSession().getAccessToken(mContext).getRefreshToken());

        // a new process restores the session from the preferences
        TestSupport.setStatic(UserSessionManager.class, "sInstance", null);
        // getInstance now builds a new manager, so this session comes only from what the first
        // manager persisted.
        UserSession restored = UserSessionManager.getInstance(mContext).getSession();
        assertTrue(restored.isSignedIn());
        assertEquals(id, (long) restored.getUser(mContext).getId());
        // Reading the profile back from the backend confirms that the full name given at sign-up
        // was stored there, not only locally.
        User found = UserAccountSvc.init(mContext, mUrl, true)
                .findByUsername("new.reader@mail.example", "d").execute().body();
        assertEquals("New Reader", found.getFullName());
    }

    @Test
    public void aWrongPasswordLeavesTheSessionSignedOut() {
        User user = new User();
        user.setSignUpType("email");
        user.setUsername(TestSupport.DEMO_USERNAME);
        // Id 1 is the demo user's id in the seed data, as AuthTest's sign-in also shows, so only
        // the password is wrong.
        user.setId(1L);
        user.setPassword("wrong-pass");
        final List<Boolean> obtained = new ArrayList<Boolean>();
        UserSessionManager manager = UserSessionManager.getInstance(mContext);
        manager.addAccessTokenObtainedListener("test", (u, token, success) -> obtained.add(success));
        manager.signedInWithEmail(mContext, user);
        waitFor(() -> !obtained.isEmpty());
        // A rejected password is reported through the same listener with success set to false, not
        // by an exception.
        assertEquals(Boolean.FALSE, obtained.get(0));
        assertFalse(manager.getSession().isSignedIn());
        // No token is kept after a failed attempt, so getAccessToken returns null.
        assertNull(manager.getSession().getAccessToken(mContext));
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        // Blocks until the demo user is signed in, so signOut below starts from a live session.
        TestSupport.signInDemoUser(mContext);
        UserSessionManager manager = UserSessionManager.getInstance(mContext);
        final List<String> events = new ArrayList<String>();
        // Records each of the four callbacks by name, so the event list shows which of them ran.
        manager.addCallbackContainer("test", new UserSessionManager.UserSessionChangedListener() {
            public void onUserSessionChanged(UserSession s) {
                events.add("changed");
            }

            public void onUserSignedOut(UserSession s) {
                events.add("signedOut");
            }

            public void onUserSignedInFailed(UserSession s, Throwable t) {
                events.add("signInFailed");
            }

            public void onUserSignedOutFailed(UserSession s, Throwable t) {
                events.add("signOutFailed");
            }
        });

        manager.signOut(mContext, true);
        waitFor(() -> events.contains("signedOut"));

        assertFalse(manager.getSession().isSignedIn());
        assertNull(manager.getSession().getUser(mContext));
        assertNull(manager.getSession().getAccessToken(mContext));
        // Rebuilding the manager checks that sign-out also cleared the stored session, not just
        // the one in memory.
        TestSupport.setStatic(UserSessionManager.class, "sInstance", null);
        assertFalse(UserSessionManager.getInstance(mContext).getSession().isSignedIn());
    }
}
