/*
 * Builds the settings screen from a preference resource and keeps its account section in step with
 * the sign-in state held by the user session manager. onCreateView registers this fragment as a
 * session listener, binds click listeners to the profile, sign-in/out, delete-account, version and
 * rating rows, and starts a background version check. Session callbacks and profile-edit results
 * route into updateAccountPreference, which rebuilds the account rows and loads the avatar icon.
 * Delete-account and language calls go through a Retrofit endpoint, and most user actions are
 * reported to the analytics tracker. The preference rows and the session live in static fields so
 * that the static image target and the static VersionCheckTask can reach them.
 */
package com.torvodor.android.reader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.activity.BasePreferenceFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.client.oauth.AccessToken;
import com.torvodor.android.lib.model.VersionInfo;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.CircleTransformation;
import com.torvodor.android.lib.widget.IconPreference;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.endpoint.UserAccountSvc;
import com.torvodor.android.reader.endpoint.UserAccountSvcApi;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for session changes through UserSessionManager.UserSessionChangedListener, so sign-in
 * and sign-out done elsewhere also refresh the account rows shown here.
 */
public class SettingsFragment extends BasePreferenceFragment implements UserSessionManager.UserSessionChangedListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private static final String SCREEN_NAME = "Settings";

    /**
     * Static, so every instance of this fragment shares one session, one manager and one set of
     * preference rows; the last onCreateView to run decides which rows these fields point at.
     */
    private static UserSession mUserSession;
    private static UserSessionManager mUserSessionManager;
    private static Preference mPrefUserProfile, mPrefAccountAction, mPrefDeleteAccount, mPrefVersion, mPrefRating;
    /**
     * Reassigned on every onCreateView, because the listener it holds takes the tracker of the
     * current host activity.
     */
    private static BindPreferenceSummaryToValueListener sBindPreferenceSummaryToValueListener;

    /**
     * Request codes that onActivityResult uses to tell a sign-in result from a profile-edit
     * result.
     */
    public static final int REQUEST_CODE_SIGN_IN = 30;
    public static final int REQUEST_CODE_MODIFY_USER_PROFILE = 31;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Does all the setup here rather than in onCreate: session lookup, preference inflation,
     * listener wiring, the first account refresh and the version check start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The session must be read before updateAccountPreference runs below, since that call
        // starts from mUserSession.isSignedIn().
        mUserSessionManager = UserSessionManager.getInstance(getActivity().getApplication());
        if (mUserSessionManager != null) {
            // Registered under a fixed key, so a later registration under the same key can take
            // the place of this one in the manager.
            mUserSessionManager.addCallbackContainer("SettingsFragment", this);
            mUserSession = mUserSessionManager.getSession();
        }

        View view = inflater.inflate(R.layout.preference, container, false);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Load Preferences
        addPreferencesFromResource(R.xml.preferences);

        // user profile
        mPrefUserProfile = findPreference("prefUserProfile");
        // Rows are looked up by the keys declared in the preferences resource; a key missing there
        // would make findPreference return null and fail on this call.
        mPrefUserProfile.setOnPreferenceClickListener(mUserProfileClickListener);

        // account setting
        mPrefAccountAction = findPreference("prefAccountAction");
        mPrefAccountAction.setOnPreferenceClickListener(mAccountClickListener);

        // Only fetched here; updateAccountPreference looks the category up again on its own each
        // time it runs.
        PreferenceCategory prefCategoryAccountSettings = (PreferenceCategory)findPreference("prefCategoryAccountSettings");

        // delete account setting
        mPrefDeleteAccount = findPreference("prefDeleteAccount");
        mPrefDeleteAccount.setOnPreferenceClickListener(mDeleteAccountClickListener);

        // update account setting
        updateAccountPreference(mUserSession.isSignedIn());

        // version
        mPrefVersion = findPreference("prefVersion");
        mPrefVersion.setOnPreferenceClickListener(mVersionClickListener);
        // If the package info lookup throws, the version row keeps its resource title with no
        // suffix, and no version check starts.
        try {
            String installerPackageName = AndroidUtil.getReleasedInstallerPackageName(getActivity().getApplicationContext());
            PackageInfo packageInfo = AndroidUtil.getPackageInfo(getActivity().getApplicationContext());
            long currentVersionCode = packageInfo.versionCode;
            String currentVersionName = packageInfo.versionName;
            VersionInfo versionInfo = new VersionInfo(installerPackageName, packageInfo.packageName, currentVersionName);
            // The version name is appended first, so the check task later appends its status after
            // it, for example "Version - 1.2.0 (latest)".
            mPrefVersion.setTitle(mPrefVersion.getTitle() + " - " + currentVersionName);
            // The task gets the application context rather than the activity, so its later use of
            // mContext is not tied to this activity.
            new VersionCheckTask(getActivity().getApplicationContext()).execute(versionInfo);  // task start to update !!
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // rating
        mPrefRating = findPreference("prefRating");
        mPrefRating.setOnPreferenceClickListener(mRatingClickListener);

        // Built last, after getTracker is available through the attached activity;
        // bindPreferenceSummaryToValue depends on this field being set first.
        sBindPreferenceSummaryToValueListener = new BindPreferenceSummaryToValueListener(getTracker());

        return view;
    }

    /**
     * Reports a screen view on every resume, so returning from sign-in or profile edit counts as a
     * new view.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "*** onResume");
        super.onResume();
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + " ,resultCode = " + resultCode
        );
        // For sign-in, only result code 100 is handled, and it only sends the login analytics
        // event; the rows themselves are refreshed by onUserSessionChanged when the session
        // changes.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            switch (resultCode) {
                case 100:
                    getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("onPreferenceClick")
                                    .setLabel("accountClick.login")
                                    .build()
                    );
            }
        } else if (requestCode == REQUEST_CODE_MODIFY_USER_PROFILE && resultCode == Activity.RESULT_OK) {
            // A saved profile edit means the user is still signed in, so the rows are rebuilt with
            // true to pick up the new name, email and picture.
            updateAccountPreference(true);
        }
    }

    /**
     * Called by the session manager; the rows are rebuilt from the flag of the session passed in,
     * while the rebuild itself reads user data from mUserSession.
     */
    @Override
    public void onUserSessionChanged(UserSession userSession) {
        Log.d(TAG, "*** onUserSessionChanged: " + userSession.isSignedIn());
        updateAccountPreference(userSession.isSignedIn());
    }

    @Override
    public void onUserSignedOut(UserSession userSession) {
        Log.d(TAG, "*** onUserSignedOut");
        // Checked because the callback can arrive while the fragment is not attached to an
        // activity, and a Toast needs one.
        if (this.getActivity() != null)
            Toast.makeText(getActivity(), R.string.msg_success_signout, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUserSignedInFailed(UserSession userSession, Throwable e) {
        Log.e(TAG, "*** onUserSignedInFailed: " + e.getMessage(), e);
        if (this.getActivity() != null)
            Toast.makeText(getActivity(), getString(R.string.msg_fail_signin, e.getMessage()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUserSignedOutFailed(UserSession userSession, Throwable e) {
        Log.e(TAG, "*** onUserSignedOutFailed: " + e.getMessage(), e);
        if (this.getActivity() != null)
            Toast.makeText(getActivity(), R.string.msg_fail_signout, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the account category for the given state: when signed in it fills in the name,
     * email, sign-up type and avatar and enables delete; when signed out it shows the sign-in
     * action, a default avatar and disables delete. Any exception, such as a null sign-up type or
     * a missing row, is logged and the rows keep whatever state they reached.
     */
    private void updateAccountPreference(boolean userSessionOpened) {
        try {
            PreferenceCategory prefCategoryAccountSettings;

            if (userSessionOpened) {
                // Reads the user from the shared static session, not from the session passed to
                // onUserSessionChanged.
                User user = mUserSession.getUser(getActivity().getApplication());

                String signUpType = user.getSignUpType();
                String displayName = user.getFullName();
                String displayUsername = user.getEmail();
                String profileImageUrl = user.getProfileImageUrl();
                String signUpTypeTxt = null;

                // Matches the stored sign-up type without regard to case to a display label; a
                // type outside the four listed leaves the label null, which is then formatted into
                // the sign-out summary.
                if (signUpType.equalsIgnoreCase("facebook")) {
                    signUpTypeTxt = "Facebook";
                } else if (signUpType.equalsIgnoreCase("google")) {
                    signUpTypeTxt = "Google+";
                } else if (signUpType.equalsIgnoreCase("naver")) {
                    signUpTypeTxt = "Naver";
                } else if (signUpType.equalsIgnoreCase("email")) {
                    signUpTypeTxt = "Email";
                }

                mPrefUserProfile.setTitle(getString(R.string.pref_title_user_profile, displayName));
                mPrefUserProfile.setSummary(getString(R.string.pref_summary_user_profile, displayUsername));

                mPrefAccountAction.setTitle(R.string.pref_title_signout);
                mPrefAccountAction.setSummary(getString(R.string.pref_summary_signout, signUpTypeTxt));

                // Both rows are removed and re-added so that the profile row always comes before
                // the account action, and so that the profile row appears only when a full name
                // exists.
                prefCategoryAccountSettings = (PreferenceCategory)findPreference("prefCategoryAccountSettings");
                prefCategoryAccountSettings.removePreference(mPrefUserProfile);
                prefCategoryAccountSettings.removePreference(mPrefAccountAction);
                if (displayName != null) {
                    prefCategoryAccountSettings.addPreference(mPrefUserProfile);
                }
                prefCategoryAccountSettings.addPreference(mPrefAccountAction);

                Log.d(TAG, "*** profileImageUrl = " + profileImageUrl);
                // A remote picture is loaded with memory and network caching turned off, so a
                // picture just changed in the profile editor is fetched again and not served from
                // cache.
                if (profileImageUrl != null && !profileImageUrl.equals("")) {
                    Picasso.with(getActivity().getApplicationContext()).load(profileImageUrl)
                            .transform(new CircleTransformation())
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                            .into(targetImage);
                } else {
                    // With no picture URL, the bundled default avatar is cropped to a circle the
                    // same way, so both cases give the same icon shape.
                    Picasso.with(getActivity().getApplicationContext()).load(R.drawable.ic_person_female)
                            .transform(new CircleTransformation())
                            .into(targetImage);
                }

                // Deleting an account needs a signed-in user, so the row is enabled only on this
                // path.
                mPrefDeleteAccount.setEnabled(true);
            } else {
                mPrefAccountAction.setTitle(R.string.pref_title_signin);
                mPrefAccountAction.setSummary(R.string.pref_summary_signin);

                // The default avatar is still loaded when signed out, so the profile row icon
                // never keeps the previous user's picture.
                Picasso.with(getActivity().getApplicationContext()).load(R.drawable.ic_person_female)
                        .transform(new CircleTransformation())
                        .into(targetImage);

                // Signed out, the profile row is removed and only the account action is re-added,
                // so the category shows just the sign-in entry.
                prefCategoryAccountSettings = (PreferenceCategory)findPreference("prefCategoryAccountSettings");
                prefCategoryAccountSettings.removePreference(mPrefUserProfile);
                prefCategoryAccountSettings.removePreference(mPrefAccountAction);
                prefCategoryAccountSettings.addPreference(mPrefAccountAction);

                mPrefDeleteAccount.setEnabled(false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Static target shared by every Picasso load in this class; the bitmap becomes the icon of
     * whichever profile row mPrefUserProfile holds when the load completes.
     */
    private static Target targetImage = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Failed and preparing loads are ignored, so on error the row keeps its current icon.
            Drawable drawImage = new BitmapDrawable(bitmap);
            ((IconPreference)mPrefUserProfile).setIcon(drawImage);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {}

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) { }
    };

    /**
     * Updates the summary of a changed preference to the text form of its new value; list
     * preferences are only logged and keep their summary.
     */
    private class BindPreferenceSummaryToValueListener implements Preference.OnPreferenceChangeListener {
        private Tracker mTracker;

        public BindPreferenceSummaryToValueListener(Tracker tracker) {
            mTracker = tracker;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                Log.d(TAG, "*** onPreferenceChange: " + stringValue);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }

            // Returning true lets the framework store the new value.
            return true;
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.

     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Picks one of four paths from the sign-in state and network state: offline in either state
     * opens the retry dialog tagged "logout" or "login"; online and signed in asks to confirm
     * sign-out; online and signed out opens AuthActivity for a result.
     */
    private Preference.OnPreferenceClickListener mAccountClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (mUserSession.isSignedIn()) {
                if (!AndroidUtil.isNetworkOnline(getActivity().getApplication())) {
                    showRetryDialog("logout");
                } else {
                    showLogoutConfirmDialog();
                }
            } else {
                if (!AndroidUtil.isNetworkOnline(getActivity().getApplication())) {
                    showRetryDialog("login");
                } else {
                    Intent intent = new Intent(getActivity(), AuthActivity.class);
                    // Started through the host activity, not the fragment, so the result is
                    // delivered to the activity's onActivityResult first.
                    getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                }
            }

            // Returns false, so the click is not reported as handled; the same is done by every
            // click listener in this class.
            return false;
        }
    };

    /**
     * Signs out only when the user confirms; cancel just closes the dialog, and the rows are
     * updated later through the session callbacks.
     */
    private void showLogoutConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_signout);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Sign-out goes through the shared manager, which then calls back
                // onUserSessionChanged and onUserSignedOut or onUserSignedOutFailed.
                mUserSessionManager.signOut(getActivity().getApplication(), true);
                getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("onPreferenceClick")
                                .setLabel("accountClick.logout")
                                .build()
                );
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The retry type selects which action to resume once the network is back; it must be exactly
     * "logout" or "login", ignoring case, or Retry does nothing while online.
     */
    private void showRetryDialog(final String retryType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_connection_refused_retry);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The network is checked again on Retry; if still offline the same dialog reopens
                // with the same type, so the user can keep retrying or cancel.
                if (AndroidUtil.isNetworkOnline(getActivity().getApplication())) {
                    if (retryType.equalsIgnoreCase("logout")) {
                        showLogoutConfirmDialog();
                    } else if (retryType.equalsIgnoreCase("login")) {
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                    }
                } else {
                    showRetryDialog(retryType);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the profile editor only when both the shared session field and a fresh session from
     * the manager report a signed-in user.
     */
    private Preference.OnPreferenceClickListener mUserProfileClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (mUserSession.isSignedIn()) {
                UserSession userSession = UserSessionManager.getInstance(getActivity().getApplication()).getSession();
                if (userSession.isSignedIn()) {
                    Intent intent = new Intent(getActivity(), MyProfileEditActivity.class);
                    // The mode is read by MyProfileEditActivity. The result comes back to this
                    // fragment's onActivityResult with REQUEST_CODE_MODIFY_USER_PROFILE.
                    intent.putExtra("mode", MyProfileEditActivity.MODIFY_MODE);
                    startActivityForResult(intent, REQUEST_CODE_MODIFY_USER_PROFILE);
                }
            }

            return false;
        }
    };

    /**
     * Shows the delete confirmation only for a signed-in user; otherwise the click does nothing.
     */
    private Preference.OnPreferenceClickListener mDeleteAccountClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (mUserSession.isSignedIn()) {
                showDeleteAccountConfirmDialog();
            }

            return false;
        }
    };

    /**
     * On OK the delete request is started and the analytics event is sent right away, before the
     * server has replied.
     */
    private void showDeleteAccountConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_delete_account);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteUserAccount();
                getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("onPreferenceClick")
                                .setLabel("deleteAccount")
                                .build()
                );
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opening the app store and sending the version-click event happen together on every tap,
     * whatever the version check found.
     */
    private Preference.OnPreferenceClickListener mVersionClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AndroidUtil.openAppStore(getActivity());
            getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(SCREEN_NAME)
                            .setAction("onPreferenceClick")
                            .setLabel("versionClick")
                            .build()
            );

            return false;
        }
    };

    /**
     * Offers two routes: the positive button opens the app store, and the negative button opens an
     * email chooser for feedback.
     */
    private Preference.OnPreferenceClickListener mRatingClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Defaults to an empty string so the email subject can still be built when the package
            // info lookup fails.
            String version = "";
            try {
                PackageInfo packageInfo = AndroidUtil.getPackageInfo(getActivity().getApplicationContext());
                version = packageInfo.versionName;
            } catch (Exception e) {
            }

            // Copied to a final local so the dialog's click listener, an anonymous class, can
            // capture it.
            final String versionFinal = version;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_message_rating_us);
            builder.setPositiveButton(R.string.button_rating_good, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The string returned by openAppStore is added to the event label, so the
                    // analytics event records which store link was opened.
                    String uri = AndroidUtil.openAppStore(getActivity());
                    ((BaseActivity)getActivity()).getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(SCREEN_NAME)
                                    .setAction("onPreferenceClick")
                                    .setLabel("ratingClick: " + uri)
                                    .build()
                    );
                }
            });
            // The negative answer closes the dialog, then sends feedback by email through a
            // chooser, with the app version in the subject and an empty body.
            builder.setNegativeButton(R.string.button_rating_bad, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    // A mailto URI with ACTION_SENDTO limits the chooser to email apps.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Scan News v" + versionFinal + "] Voice of customer");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    getActivity().startActivity(Intent.createChooser(emailIntent, "Send email"));

                    ((BaseActivity)getActivity()).getTracker().send(new HitBuilders.EventBuilder()
                                    .setAction("onPreferenceClick")
                                    .setLabel("ratingClick: voc")
                                    .build()
                    );
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            return false;
        }
    };

    /**
     * Checks the app's version against the latest version name saved under "latestVersion" in the
     * "conf" preferences, and appends the result to the version row title. Static, so it holds no
     * reference to the fragment and reaches the row through the static mPrefVersion.
     */
    public static class VersionCheckTask extends AsyncTask<VersionInfo, Integer, VersionInfo> {
        private Context mContext;

        public VersionCheckTask(Context context) {
            mContext = context;
        }

        /**
         * Compares the current version name with the latest one stored in the "conf" preferences.
         */
        @Override
        protected VersionInfo doInBackground(VersionInfo... params) {
            // Only the first argument is used; execute is called with a single VersionInfo.
            VersionInfo versionInfo = params[0];

            try {
                String latestVersionName = AndroidUtil.getSharedPreferenceString(mContext, "conf", "latestVersion", "");

                Log.d(TAG, "*** installerPackageName = " + versionInfo.getInstallerPackageName());
                Log.d(TAG, "*** latestVersionName = " + latestVersionName);

                // With no saved latest version, the info is returned without a latest name and
                // with isOld left at whatever VersionInfo starts with.
                if (latestVersionName != null && !latestVersionName.equals("")) {
                    versionInfo.setLatestVersionName(latestVersionName);
                    // Both names are turned into numbers by value, so "1.0.1" (10001) compares
                    // lower than "1.0.12" (10012), as it would not in a plain string comparison.
                    if (value(versionInfo.getCurrentVersionName()) < value(latestVersionName)) {
                        versionInfo.setOld(true);
                    } else {
                        versionInfo.setOld(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a non-numeric version segment that makes Long.valueOf
                // throw, yields null so that onPostExecute leaves the title as it is.
                versionInfo = null;
            }

            return versionInfo;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * When the background task has completed, this method is called to deliver the
         * results to the UI thread. This results are passed as input parameters
         */
        @Override
        protected void onPostExecute(VersionInfo versionInfo) {
            // Runs on the UI thread, which allows the row title to be changed here; any exception
            // while formatting is ignored and the title stays as set in onCreateView.
            if (versionInfo != null) {
                try {
                    if (versionInfo.isOld()) {
                        // An out-of-date install shows the update notice followed by the latest
                        // version name, for example " (update:1.3.0)" after the current title.
                        mPrefVersion.setTitle(mPrefVersion.getTitle() + " (" + mContext.getResources().getString(R.string.pref_need_update) + ":" + versionInfo.getLatestVersionName() + ")");
                    } else {
                        mPrefVersion.setTitle(mPrefVersion.getTitle() + " (" + mContext.getResources().getString(R.string.pref_latest_version) + ")");
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * 버전 명의 숫자값 제공을 통한 숫자비교 지원
         * 1.0.1 < 1.0.12
         * @param val : ex> 1.0.3
         * @return value  : ex> 10003
         */
        private long value(String val) {
            // Splits at the last dot and recurses on the part to its left, multiplying by 100 per
            // level; trace "1.0.3": value("1.0") is value("1")*100+0 = 100, so the result is
            // 100*100+3 = 10003.
            val = val.trim();

            long output = 0;

            // A string without a dot is the base case and is read as a whole number; an empty
            // segment throws NumberFormatException, which reaches the caller.
            if (val.contains(".")) {
                int index = val.lastIndexOf(".");

                output = (value(val.substring(0, index)) * 100) + value(val.substring(index + 1));
            } else {
                output = Long.valueOf(val);
            }

            return output;
        }
    }

    /**
     * Sends the user's language choice for one device to the account service, only when the
     * session holds an access token and the service can be built; outcomes are logged only and the
     * UI is not changed.
     */
    private void saveUserCustomLanguage(long userId, String deviceId, String language) {
        String apiSvcUrl = AndroidUtil.getServiceUrl(getActivity().getApplication());
        Log.d(TAG, "*** apiSvcUrl == " + apiSvcUrl);

        AccessToken accessToken = mUserSession.getAccessToken(getActivity().getApplication());

        if (accessToken != null) {
            // Built from the plain service URL returned by getServiceUrl, whereas
            // getServiceEndpoint below uses getSecuredServiceUrl.
            UserAccountSvcApi svc = UserAccountSvc.init(getActivity().getApplication(), apiSvcUrl, true);
            if (svc != null) {
                Call<String> call = svc.updateUserLanguage(userId, deviceId, language);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        // On a non-success status, the status code, message and error body are
                        // logged; an IOException while reading the body is ignored, so nothing is
                        // logged in that case.
                        if (response.isSuccess()) {
                            String successMsg = response.body();
                            Log.d(TAG, "*** Saved the user custom language!");
                        } else {
                            int statusCode = response.code();
                            String errorBodyMsg;
                            String errorMsg = statusCode + " - " + response.message();

                            try {
                                errorBodyMsg = response.errorBody().string();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBodyMsg);
                            } catch (IOException e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Log error here since request failed
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    }
                });
            }
        }
    }

    /**
     * Returns null when no user is signed in, so callers must check the result before making a
     * request.
     */
    private static UserAccountSvcApi getServiceEndpoint(Context context) {
        UserAccountSvcApi svc = null;

        String baseServiceUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession userSession = UserSessionManager.getInstance(context).getSession();
        if (userSession.isSignedIn()) {
            svc = UserAccountSvc.init(context, baseServiceUrl, true);
        }

        return svc;
    }

    /**
     * Asks the service to delete the signed-in user's account by id, device id and username, then
     * signs out locally once the server reports success. Nothing is sent when the user is not
     * signed in or no endpoint could be built.
     */
    private void deleteUserAccount() {
        final UserAccountSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());
        // The Application is saved before the request is queued, because the response can arrive
        // after the fragment is detached, when getActivity would return null.
        final Application application = getActivity().getApplication();

        UserSession userSession = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());

        if (userSession.isSignedIn()) {
            long userId = user.getId();
            String deviceId = user.getUserDevice().getDeviceId();
            String username = user.getUsername();

            if (svc != null) {
                Call<String> call = svc.deleteUserAccount(userId, deviceId, username);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        // Signs out only after a successful delete, so a failed request leaves the
                        // user signed in on this device.
                        if (response.isSuccess()) {
                            String successMsg = response.body();
                            // Sign-out goes through the shared manager, so the account rows are
                            // refreshed by onUserSessionChanged and not here.
                            mUserSessionManager.signOut(application, false);
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), R.string.msg_success_delete_account, Toast.LENGTH_SHORT).show();
                        } else {
                            // The status code and message are combined, for example "404 - Not
                            // Found", and shown in the failure Toast.
                            int statusCode = response.code();
                            String errorBodyMsg;
                            String errorMsg = statusCode + " - " + response.message();

                            try {
                                errorBodyMsg = response.errorBody().string();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBodyMsg);
                            } catch (IOException e) {
                            }

                            if (getActivity() != null)
                                Toast.makeText(getActivity(), getString(R.string.msg_fail_delete_account, errorMsg), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Log error here since request failed
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        // A transport failure shows the exception message in the same
                        // delete-failure text used for an error status.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getString(R.string.msg_fail_delete_account, t.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
