/*
 * Tests SettingsActivity's preference fragment: the account row's sign-in and sign-out, account
 * deletion, the version check, and the rating and feedback choices. openSettings builds a new
 * activity and fetches the fragment from its container, and it must run before click. click calls
 * a preference's own click listener. confirm presses the positive button of the latest dialog.
 * session() reads the current session from UserSessionManager, so tests can check sign-in state
 * after each action.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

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
public class SettingsTest {

    private Context mContext;
    private SettingsActivity mActivity;
    private PreferenceFragment mFragment;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    private void openSettings() {
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // This is the framework PreferenceFragment, so it comes from getFragmentManager, not a
        // support manager.
        mFragment = (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a row as the preference screen does: its click listener. */
    private Preference click(String key) {
        // Throws NullPointerException if the key is unknown or the preference has no click
        // listener.
        Preference preference = mFragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return preference;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Called with a condition that is already true, only for waitFor's side effects. Callers
        // then make their own waits or checks.
        waitFor(() -> true);
    }

    private UserSession session() {
        return UserSessionManager.getInstance(mContext).getSession();
    }

    @Test
    public void signInFromSettingsTurnsTheRowIntoSignOut() throws Exception {
        openSettings();
        // While signed out, the row reads sign-in and starts AuthActivity for result with
        // REQUEST_CODE_SIGN_IN.
        Preference account = click("prefAccountAction");
        assertEquals(mActivity.getString(R.string.pref_title_signin), account.getTitle().toString());
        ShadowActivity.IntentForResult toAuth = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), toAuth.intent.getComponent().getClassName());
        assertEquals(SettingsFragment.REQUEST_CODE_SIGN_IN, toAuth.requestCode);

        TestSupport.signInDemoUser(mContext);
        // Once the session is signed in, the activity is answered with result code 100 and the
        // starting intent as data. The row and the delete preference then update.
        shadowOf(mActivity).receiveResult(toAuth.intent, 100, toAuth.intent);

        assertEquals(mActivity.getString(R.string.pref_title_signout), account.getTitle().toString());
        assertTrue(mFragment.findPreference("prefDeleteAccount").isEnabled());
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        TestSupport.signInDemoUser(mContext);
        openSettings();
        // While signed in, the same row signs out after confirmation.
        Preference account = click("prefAccountAction");
        confirm();

        waitFor(() -> !session().isSignedIn());
        // After sign-out the session has no access token.
        assertEquals(null, session().getAccessToken(mContext));
        assertEquals(mActivity.getString(R.string.msg_success_signout), ShadowToast.getTextOfLatestToast());
        assertEquals(mActivity.getString(R.string.pref_title_signin), account.getTitle().toString());
        assertFalse(mFragment.findPreference("prefDeleteAccount").isEnabled());
    }

    @Test
    public void deleteAccountRemovesTheUserFromTheBackend() throws Exception {
        TestSupport.signInDemoUser(mContext);
        openSettings();
        click("prefDeleteAccount");
        confirm();

        String deleted = mActivity.getString(R.string.msg_success_delete_account);
        waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session().isSignedIn());
        // existByUsername returns the body as the string "false" once the user is gone.
        assertEquals("false", UserAccountSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                .existByUsername(TestSupport.DEMO_USERNAME).execute().body());
    }

    @Test
    public void theVersionCheckSaysWhetherANewerVersionExists() {
        // this build is 1.0.0 (the manifest); the conf names the latest version
        AndroidUtil.putSharedPreferenceString(mContext, "conf", "latestVersion", "1.0.1");
        openSettings();
        Preference version = mFragment.findPreference("prefVersion");
        waitFor(() -> version.getTitle().toString().endsWith(")"));
        // 1.0.0 against 1.0.1 shows the update label followed by ":1.0.1". When the versions are
        // equal, the latest-version label shows instead.
        assertEquals("Version - 1.0.0 (" + mActivity.getString(R.string.pref_need_update) + ":1.0.1)",
                version.getTitle().toString());

        AndroidUtil.putSharedPreferenceString(mContext, "conf", "latestVersion", "1.0.0");
        // The activity is rebuilt so that the version check runs again with the new conf value.
        openSettings();
        Preference current = mFragment.findPreference("prefVersion");
        waitFor(() -> current.getTitle().toString().endsWith(")"));
        assertEquals("Version - 1.0.0 (" + mActivity.getString(R.string.pref_latest_version) + ")",
                current.getTitle().toString());
    }

    @Test
    public void ratingOpensTheStoreAndFeedbackWritesAMail() {
        openSettings();
        click("prefRating");
        confirm();
        // The positive button of the rating dialog starts a store intent for this package.
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("market://details?id=com.torvodor.android.reader", store.getDataString());

        // A second rating click answered with the negative button leads to feedback: a started
        // chooser with the mail intent in EXTRA_INTENT.
        click("prefRating");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The chooser might not be started right away, so the test waits until an activity has
        // been started.
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the scheme-specific part of the mail data URI, and the subject carries
        // the app version.
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("v1.0.0"));
    }
}
