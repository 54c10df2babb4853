/*
 * Drives the sign-in screens against the local Backend: AuthActivity, EmailAuthActivity and
 * MyProfileEditActivity for e-mail sign-up, sign-in, password reset and the policy link, plus the
 * Facebook, Naver and Google paths. Robolectric only records the activities a screen starts, so
 * each test builds the next activity itself from the recorded intent and later feeds its result
 * back with receiveResult; this is how the chain of result codes is checked. Asynchronous outcomes
 * such as toasts and sign-in are awaited with waitFor on the main looper, and mSession is read
 * directly for the signed-in state.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.UserAccountSvc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private static final String EMAIL = "new.reader@mail.example";

    private Context mContext;
    private UserSession mSession;

    @Before
    public void setUp() {
        // Clears any session and cached manager left by an earlier test before mSession is taken,
        // so mSession belongs to a manager created fresh here.
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        mSession = UserSessionManager.getInstance(mContext).getSession();
    }

    /** AuthActivity as SiteListFragment starts it: for a result, with the row's position. */
    private AuthActivity startAuth() {
        // The tests check that this 3 comes back in AuthActivity's result intent.
        Intent intent = new Intent(mContext, AuthActivity.class).putExtra("position", 3);
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signUpByEmailLandsSignedInWithTheCallersPosition() throws Exception {
        AuthActivity auth = startAuth();
        // Choosing e-mail makes AuthActivity start EmailAuthActivity for a result; the test takes
        // that intent and builds the activity itself.
        auth.findViewById(R.id.buttonEmailAuth).performClick();
        ShadowActivity.IntentForResult toEmail = shadowOf(auth).getNextStartedActivityForResult();
        EmailAuthActivity email = Robolectric.buildActivity(EmailAuthActivity.class, toEmail.intent).setup().get();

        type(email, R.id.editTextEmail, EMAIL);
        type(email, R.id.editTextPassword, "secret-77");
        // Sign-up is still the default mode, so the action button creates the account; the profile
        // screen is started only after the backend has answered, hence the wait.
        email.findViewById(R.id.buttonAction).performClick();
        waitFor(() -> shadowOf(email).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toProfile = shadowOf(email).getNextStartedActivityForResult();
        // Sign-up opens the profile editor with the mode extra set to 1.
        assertEquals(1, toProfile.intent.getIntExtra("mode", 0));

        MyProfileEditActivity profile = Robolectric.buildActivity(MyProfileEditActivity.class, toProfile.intent).setup().get();
        type(profile, R.id.editTextFullName, "New Reader");
        profile.findViewById(R.id.buttonSave).performClick();
        // Saving both finishes the profile screen and completes the sign-in, and both are awaited
        // because they arrive asynchronously.
        waitFor(() -> profile.isFinishing() && mSession.isSignedIn());
        assertEquals(100, shadowOf(profile).getResultCode());

        // Results are delivered by hand, innermost first: a 100 from the profile screen finishes
        // the e-mail screen, and its 100 then finishes AuthActivity with the position it was
        // started with.
        shadowOf(email).receiveResult(toProfile.intent, 100, shadowOf(profile).getResultIntent());
        assertTrue(email.isFinishing());
        shadowOf(auth).receiveResult(toEmail.intent, 100, shadowOf(email).getResultIntent());
        assertTrue(auth.isFinishing());
        assertEquals(100, shadowOf(auth).getResultCode());
        assertEquals(3, shadowOf(auth).getResultIntent().getIntExtra("position", -1));

        assertEquals(EMAIL, mSession.getUser(mContext).getUsername());
        // Reading the user back from the backend shows that the name typed into the profile screen
        // was saved there.
        User stored = UserAccountSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext), true)
                .findByUsername(EMAIL, "d").execute().body();
        assertEquals("New Reader", stored.getFullName());
    }

    @Test
    public void signUpWithAnExistingAddressSaysSoAndStays() {
        // Built without an intent, the e-mail screen starts in sign-up mode, so the demo address
        // collides with the seeded account.
        EmailAuthActivity email = Robolectric.buildActivity(EmailAuthActivity.class).setup().get();
        type(email, R.id.editTextEmail, TestSupport.DEMO_USERNAME);
        type(email, R.id.editTextPassword, "secret-77");
        email.findViewById(R.id.buttonAction).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(email.getString(R.string.msg_signup_already_exist_username, TestSupport.DEMO_USERNAME),
                ShadowToast.getTextOfLatestToast());
        // Nothing is started after the error toast, so the user stays on the form.
        assertEquals(null, shadowOf(email).getNextStartedActivity());
    }

    @Test
    public void signInReturnsResult100AndAWrongPasswordShowsBadCredentials() {
        EmailAuthActivity email = Robolectric.buildActivity(EmailAuthActivity.class).setup().get();
        // Switches the form to sign-in before anything is typed.
        email.findViewById(R.id.radioButtonSignIn).performClick();
        type(email, R.id.editTextEmail, TestSupport.DEMO_USERNAME);
        type(email, R.id.editTextPassword, "wrong-pass");
        email.findViewById(R.id.buttonAction).performClick();

        // A wrong password shows the bad-credentials toast, and the screen neither finishes nor
        // signs in, so the same form can be retried.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(email.getString(R.string.msg_signin_wrong_username_password), ShadowToast.getTextOfLatestToast());
        assertFalse(email.isFinishing());
        assertFalse(mSession.isSignedIn());

        type(email, R.id.editTextPassword, TestSupport.DEMO_PASSWORD);
        email.findViewById(R.id.buttonAction).performClick();
        // The retry with the right password finishes the screen with 100; id 1 and the name come
        // from the backend's seed data for the demo user.
        waitFor(() -> email.isFinishing() && mSession.isSignedIn());
        assertEquals(100, shadowOf(email).getResultCode());
        assertEquals(1L, (long) mSession.getUser(mContext).getId());
        assertEquals("Demo Reader", mSession.getUser(mContext).getFullName());
    }

    @Test
    public void aPasswordResetIsAcceptedForAKnownAddress() {
        EmailAuthActivity email = Robolectric.buildActivity(EmailAuthActivity.class).setup().get();
        email.findViewById(R.id.radioButtonSignIn).performClick();
        type(email, R.id.editTextEmail, TestSupport.DEMO_USERNAME);
        // In sign-in mode, the support button asks for a password reset for the typed address
        // through a confirmation dialog.
        email.findViewById(R.id.buttonAuthSupport).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String expected = email.getString(R.string.msg_success_request_password_reset, TestSupport.DEMO_USERNAME);
        // The success toast names the address and appears only after the backend answers.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePolicyLinkOpensTheUrlOfTheConf() {
        // The screen takes the policy URL from the "conf" preferences, so the URL is put there
        // before the screen is built.
        AndroidUtil.putSharedPreferenceString(mContext, "conf", "policyUrl", "http://assets.reader-app.example/europa/policy.html");
        EmailAuthActivity email = Robolectric.buildActivity(EmailAuthActivity.class).setup().get();
        // In the default sign-up mode, the same support button opens the policy page instead of
        // the reset dialog.
        email.findViewById(R.id.buttonAuthSupport).performClick();

        Intent view = shadowOf(email).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://assets.reader-app.example/europa/policy.html", view.getDataString());
    }

    @Test
    public void aFacebookUserIsSignedIntoTheBackendAndReturnsThePosition() throws Exception {
        AuthActivity auth = startAuth();
        // as FacebookAuthFragment.getUserData reports the Graph "me" answer
        User fbUser = new User();
        fbUser.setSignUpType("facebook");
        fbUser.setUsername("f_10001");
        fbUser.setFullName("Face Reader");
        fbUser.setEmail("face.reader@mail.example");
        // AuthActivity is itself the listener that FacebookAuthFragment reports to, so calling it
        // directly skips the Facebook SDK.
        FacebookAuthFragment.FacebookSessionChangedListener listener = auth;
        // An open session with this user makes AuthActivity sign the user into the backend; the
        // last assertion shows the backend then knows the username.
        listener.onFacebookSessionChanged(true, fbUser);

        waitFor(auth::isFinishing);
        assertEquals(100, shadowOf(auth).getResultCode());
        assertEquals(3, shadowOf(auth).getResultIntent().getIntExtra("position", -1));
        assertTrue(mSession.isSignedIn());
        assertEquals("f_10001", mSession.getUser(mContext).getUsername());
        assertEquals("true", UserAccountSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                .existByUsername("f_10001").execute().body());
    }

    @Test
    public void naverAndGoogleFailWithoutTheirServicesAndLeaveTheScreenUsable() {
        AuthActivity auth = startAuth();
        // Starting the screen brings up a Google error dialog, as the test name ties to the
        // missing services; it is dismissed so the buttons below can be clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog googleError = ShadowDialog.getLatestDialog();
        assertTrue(googleError.isShowing());
        googleError.dismiss();

        auth.findViewById(R.id.buttonNaverAuth).performClick();
        auth.findViewById(R.id.buttonGoogleAuth).performClick();
        // A condition that already holds makes waitFor idle the main looper once, which runs
        // whatever the two clicks posted.
        waitFor(() -> true);

        // Neither failing provider closes the screen or signs anyone in, and the e-mail route
        // still starts its activity.
        assertFalse(auth.isFinishing());
        assertFalse(mSession.isSignedIn());
        auth.findViewById(R.id.buttonEmailAuth).performClick();
        assertNotNull(shadowOf(auth).getNextStartedActivityForResult());
    }
}
