/*
 * Shows the profile screen: profile picture, name, email and chosen native language, with buttons
 * to sign in, edit the profile, pick a language and open the store, plus a child fragment listing
 * purchases. onCreateView binds the views, fills the language label from a code-to-name map, and
 * calls refreshUserProfile, which reads the shared UserSessionManager session and switches between
 * signed-in and signed-out layouts. A language picked in the dialog comes back through
 * onLanguageSelected. That method updates the label and stores the code in the "conf" preferences.
 * For a signed-in user it also sends the code to the account service asynchronously. refresh
 * reloads both the profile and the purchase list.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserDevice;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.client.oauth.AccessToken;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.CircleTransformation;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.endpoint.UserAccountSvc;
import com.torvodor.android.reader.endpoint.UserAccountSvcApi;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gets session callbacks once refreshUserProfile registers it with UserSessionManager, and
 * language callbacks from each chooser dialog it opens, because it passes itself as that dialog's
 * listener.
 */
public class MyProfileFragment extends BaseFragment implements UserSessionManager.UserSessionChangedListener,
        LanguageChooserDialogFragment.LanguageChooserDialogListener {

    private static final String TAG = MyProfileFragment.class.getSimpleName();

    /**
     * Takes no arguments and sets no Bundle, so everything the screen shows is read from the
     * session and preferences when the view is created.
     */
    public static MyProfileFragment newInstance() {
        MyProfileFragment fragment = new MyProfileFragment();
        return fragment;
    }

    private static final String SCREEN_NAME = "MyProfile";
    private ImageView mImageViewProfile;
    private TextView mTextViewName;
    private TextView mTextViewEmail;
    private TextView mTextViewMyNativeLanguage;
    private Button mButtonEditProfile;
    private Button mButtonSelectLanguage;
    private Button mButtonPurchase;
    private Button mButtonLogin;
    private MyPurchaseHistoryFragment mFragmentPurchaseHistory;
    private Map<String, String> mLanguages;

    /**
     * Pairs the two string arrays by index, so value i maps to entry i: if values[0] is "en", it
     * maps to entries[0]. The entries array must be at least as long as the values array or
     * indexing fails. A duplicated value keeps the entry seen last.
     */
    private Map<String, String> loadLanguageData() {
        Map<String, String> languages = new HashMap<>();
        String[] languageValues = getResources().getStringArray(R.array.pref_languages_values);
        String[] languageEntries = getResources().getStringArray(R.array.pref_languages_entries);

        for (int i = 0; i < languageValues.length; i++) {
            String val = languageValues[i];
            String ent = languageEntries[i];
            languages.put(val, ent);
        }
        return languages;
    }

    public MyProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // This fragment will have menu.
        setHasOptionsMenu(true);

        mImageViewProfile = (ImageView) view.findViewById(R.id.imageViewProfile);
        mTextViewName = (TextView) view.findViewById(R.id.textViewName);
        mTextViewEmail = (TextView) view.findViewById(R.id.textViewEmail);
        mTextViewMyNativeLanguage = (TextView) view.findViewById(R.id.textViewMyNativeLanguage);
        mButtonLogin = (Button) view.findViewById(R.id.buttonLogin);
        mButtonEditProfile = (Button) view.findViewById(R.id.buttonEditProfile);
        mButtonSelectLanguage = (Button) view.findViewById(R.id.buttonSelectLanguage);
        mButtonPurchase = (Button) view.findViewById(R.id.buttonPurchase);
        // The purchase list is declared in this layout and found through the child fragment
        // manager. refreshPurchaseHistory calls it without a null check, so the layout must
        // contain it.
        mFragmentPurchaseHistory = (MyPurchaseHistoryFragment)
                getChildFragmentManager().findFragmentById(R.id.fragmentPurchaseHistory);

        mButtonLogin.setOnClickListener(mLoginButtonClickListener);
        mButtonEditProfile.setOnClickListener(mProfileEditButtonClickListener);
        mButtonSelectLanguage.setOnClickListener(mSelectLanguageButtonClickListener);
        mButtonPurchase.setOnClickListener(mPurchaseButtonClickListener);

        // Prepare the languages
        mLanguages = loadLanguageData();
        // The stored language code is looked up in the map. A code that is not among the array
        // values gets null back, so the label gets no language name.
        mTextViewMyNativeLanguage.setText(mLanguages.get(AndroidUtil.getUserLanguage(getContext())));

        // Load the UI.
        refreshUserProfile();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "*** onResume");
        // The screen name is set before the hit is sent so the view is recorded under "MyProfile".
        // Doing it on every resume counts each return to this screen again.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every item, known or not, so any menu selection is reported
        // as handled here.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Opens the sign-in screen and records an analytics event. The profile is not redrawn here;
     * refreshUserProfile must run again to show the new state.
     */
    View.OnClickListener mLoginButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), AuthActivity.class);
            startActivity(intent);

            // Tracks the login actions.
            getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(SCREEN_NAME)
                            .setAction("onLoginButtonClick")
                            .setLabel("login")
                            .build()
            );
        }
    };

    View.OnClickListener mProfileEditButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), MyProfileEditActivity.class);
            // The edit screen is opened with the "mode" extra set to its modify constant.
            intent.putExtra("mode", MyProfileEditActivity.MODIFY_MODE);
            startActivity(intent);
        }
    };

    View.OnClickListener mSelectLanguageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The host's fragment manager shows the dialog, not this fragment's child manager.
            FragmentManager fragmentManager = getFragmentManager();
            LanguageChooserDialogFragment dialog = new LanguageChooserDialogFragment();
            dialog.setListener(MyProfileFragment.this);

            // Pass the current language to the dialog.
            Bundle args = new Bundle();
            // The dialog receives the current language code under "selectedLanguageCode". Its
            // choice returns through onLanguageSelected because this fragment is its listener.
            args.putString("selectedLanguageCode", AndroidUtil.getUserLanguage(getContext()));
            dialog.setArguments(args);

            // Show the language setting dialog.
            dialog.show(fragmentManager, "LanguageChooserDialogFragment");
        }
    };

    View.OnClickListener mPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
            UserSession session = sessionManager.getSession();

            // The store opens when there is no session or the session is signed in. Only an
            // existing, signed-out session is sent to AuthActivity instead.
            if (session == null || session.isSignedIn()) { // if user is signed in...
                Intent intent = new Intent(getContext(), StoreActivity.class);
                startActivity(intent);

                // Tracks the purchase actions.
                getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(SCREEN_NAME)
                                .setAction("onPurchaseButtonClick")
                                .setLabel("store")
                                .build()
                );
            } else { // if user is not signed in yet...
                Intent intent = new Intent(getContext(), AuthActivity.class);
                startActivity(intent);
            }
        }
    };

    // UserSessionManager.UserSessionChangedListener

    @Override
    public void onUserSessionChanged(UserSession userSession) {
    }

    @Override
    public void onUserSignedOut(UserSession userSession) {
    }

    @Override
    public void onUserSignedInFailed(UserSession userSession, Throwable t) {
    }

    @Override
    public void onUserSignedOutFailed(UserSession userSession, Throwable t) {
    }

    // LanguageChooserDialogFragment.LanguageChooserDialogListener

    @Override
    public void onLanguageSelected(String languageCode, String languageName) {
        // Called after the user language changing is made.
        Log.d(TAG, "*** onLanguageSelected: " + languageCode);
        // Refresh screen components with the changed language value.
        UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession session = sessionManager.getSession();

        // The label takes the name supplied by the dialog directly rather than looking the code up
        // in mLanguages.
        mTextViewMyNativeLanguage.setText(languageName);

        // Save the user default language on device.
        AndroidUtil.putSharedPreferenceString(getContext(),
                "conf", "prefLanguage", languageCode);

        // Save the changed language on the server for a signed-in user.
        if (session != null && session.isSignedIn()) {
            // The server copy is written only for a signed-in session with a stored user. A
            // signed-out user gets only the local preference.
            User user = session.getUser(getContext());
            if (user != null) {
                // The user id sent to the server comes from the device record, not from the user
                // object itself.
                UserDevice userDevice = user.getUserDevice();
                long userId = userDevice.getUserId();
                String deviceId = userDevice.getDeviceId();
                saveUserCustomLanguage(userId, deviceId, languageCode);
            }
        }

        // Tracks the language changing actions.
        getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(SCREEN_NAME)
                        .setAction("onLanguageSelected")
                        .setLabel("device locale=" + Locale.getDefault() + ", changed user language=" + languageCode)
                        .build()
        );

    }

    // HTTP API calling

    private void saveUserCustomLanguage(final long userId, final String deviceId, final String language) {
        // Uses the plain service URL, which is logged before the call.
        String apiSvcUrl = AndroidUtil.getServiceUrl(getActivity().getApplication());
        Log.d(TAG, "*** apiSvcUrl == " + apiSvcUrl);

        UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        final UserSession session = sessionManager.getSession();
        // With no access token the server save is skipped and nothing is logged, so only the local
        // preference changes.
        AccessToken accessToken = session.getAccessToken(getActivity().getApplication());
        if (accessToken != null) {
            UserAccountSvcApi svc = UserAccountSvc.init(getActivity().getApplication(), apiSvcUrl, true);
            if (svc != null) {
                // The request is queued and runs off the calling thread. This method returns at
                // once, and the label and preference are already updated whatever the server
                // answers.
                Call<String> call = svc.updateUserLanguage(userId, deviceId, language);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        if (response.isSuccess()) {
                            // In this point, we have data in our response object
                            String result = response.body();
                            Log.d(TAG, "*** Saved the user custom language!");
                        } else {
                            int statusCode = response.code();
                            // The message combines status code and reason, for example "404 - Not
                            // Found".
                            String errorMsg = statusCode + " - " + response.message();
                            try {
                                ResponseBody errorBody = response.errorBody();
                                // A failure to read the error body is swallowed, so the log line
                                // is lost but no exception escapes the callback.
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                            } catch (IOException e) {}
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Network or conversion failures are only logged. The user sees no
                        // message, and the local change stays.
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    }
                });
            }
        }
    }

    // Public methods

    public void refresh() {
        // Redraws the profile first, then reloads the purchase list through the child fragment.
        refreshUserProfile();
        refreshPurchaseHistory();
    }

    public void refreshUserProfile() {
        // Assumes getSession returns a session, because isSignedIn and getUser are called on it
        // without a null check.
        UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession session = sessionManager.getSession();
        // Registers this fragment under its class simple name on every refresh, so repeated calls
        // reuse the same key.
        sessionManager.addCallbackContainer(this.getClass().getSimpleName(), this);
        final User user = session.getUser(getActivity().getApplicationContext());

        Log.d(TAG, "*** is signed in? " + session.isSignedIn() + ", user = " + user);

        // A circular placeholder is loaded first so the image view has a picture before the
        // branches below. A later Picasso request into the same view replaces this one.
        Picasso.with(getActivity().getApplicationContext())
            .load(R.drawable.ic_person_female)
            .transform(new CircleTransformation())
            .error(R.drawable.ic_person_male)
            .into(mImageViewProfile);

        // A signed-in session whose stored user is null matches neither branch. The placeholder
        // image stays, and the texts and buttons keep their previous state.
        if (user != null && session.isSignedIn()) {
            String profileImageUrl = user.getProfileImageUrl();
            if (profileImageUrl != null && !profileImageUrl.equals("")) {
                // Memory and network caching are both bypassed, so a changed picture at the same
                // URL is fetched fresh on each refresh.
                Picasso.with(getActivity().getApplicationContext())
                    .load(profileImageUrl)
                    .transform(new CircleTransformation())
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(mImageViewProfile);
            } else {
                Picasso.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_person_female)
                    .transform(new CircleTransformation())
                    .error(R.drawable.ic_person_male)
                    .into(mImageViewProfile);
            }
            mTextViewName.setText(user.getFullName());
            mTextViewEmail.setText(user.getEmail());
            mButtonEditProfile.setVisibility(View.VISIBLE);
            mButtonLogin.setVisibility(View.GONE);
        } else if (! session.isSignedIn()) {
            Picasso.with(getActivity().getApplicationContext())
                .load(R.drawable.ic_person_female)
                .transform(new CircleTransformation())
                .error(R.drawable.ic_person_male)
                .into(mImageViewProfile);
            mTextViewName.setText(R.string.button_signin);
            mTextViewEmail.setText(R.string.text_my_profile_login_desc);
            mButtonEditProfile.setVisibility(View.GONE);
            mButtonLogin.setVisibility(View.VISIBLE);
        }
    }

    public void refreshPurchaseHistory() {
        // Delegates to the child list, which clears itself or fetches the user's purchases
        // depending on sign-in state.
        mFragmentPurchaseHistory.loadPurchaseHistory();
    }
}
