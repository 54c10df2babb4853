/*
 * Shows a form for creating or editing a user profile (full name, nickname, birth date, gender and
 * a profile photo) and sends it to the account and file services. In create mode, saving signs the
 * user up, then signs them in; sign-in success finishes the activity. When a photo was chosen, the
 * access-token callback then uploads it and sends the profile details. In modify mode, saving
 * uploads the photo first, if one was chosen, and then sends the details. The click handlers and
 * asynchronous callbacks share state through mUser, mProfileImageBitmap, mMode and mIsSignedUp.
 */
package com.torvodor.android.reader.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.client.oauth.AccessToken;
import com.torvodor.android.lib.model.ResponseResources;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.lib.util.ImageUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.endpoint.FileSvc;
import com.torvodor.android.reader.endpoint.FileSvcApi;
import com.torvodor.android.reader.endpoint.UserAccountSvc;
import com.torvodor.android.reader.endpoint.UserAccountSvcApi;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself with the session manager as a token listener in onCreate and unregisters in
 * onDestroy, so onAccessTokenObtained only reaches a live instance.
 */
public class MyProfileEditActivity extends BaseActivity implements UserSessionManager.AccessTokenObtainedListener {
    private static final String SCREEN_NAME = "UserProfile";
    private static final String TAG = MyProfileEditActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate; callers pass the mode, and in CREATE_MODE also a
     * serializable User.
     */
    public static final String ARG_KEY_USER = "user";
    public static final String ARG_KEY_MODE = "mode";
    public static final int CREATE_MODE = 1;
    public static final int MODIFY_MODE = 2;

    /**
     * Request codes that onActivityResult uses to tell the crop flow from the plain picker flow.
     */
    private final int REQUEST_CODE_CROP_PHOTO = 1;
    private final int REQUEST_CODE_PICK_PHOTO = 2;

    /**
     * Single-letter gender codes written to the user on save; loading accepts the same letters in
     * either case.
     */
    private final String GENDER_MALE   = "M";
    private final String GENDER_FEMALE = "F";

    private User mUser;
    private int mMode;
    /**
     * Set only after a successful sign-up, so a second Save after a failed sign-in signs in again
     * rather than signing up a second time.
     */
    private boolean mIsSignedUp;

    private DatePickerDialog mDatePickerDialog;
    private EditText mEditTextFullName;
    private EditText mEditTextNickname;
    private EditText mEditTextBirthDate;
    private RadioGroup mRadioGroupGender;
    private RadioButton mRadioMale;
    private RadioButton mRadioFemale;
    private ImageView mImageViewProfile;
    private Button mBtnSave;
    /**
     * The chosen and already scaled photo; non-null means an upload must happen before the profile
     * details are sent.
     */
    private Bitmap mProfileImageBitmap;

    /**
     * Builds the account endpoint against the secured service URL, using the three-argument init
     * with true only when the current session reports signed in, and the two-argument form
     * otherwise.
     */
    private static UserAccountSvcApi getUserAccountServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        return session.isSignedIn() ? UserAccountSvc.init(context, apiSvcUrl, true) : UserAccountSvc.init(context, apiSvcUrl);
    }

    private static FileSvcApi getFileServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        return FileSvc.init(context, apiSvcUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_edit);

        // action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().hide();
        }

        Intent intent = getIntent();
        // A missing mode extra yields 0, which matches neither mode, so no user is loaded and the
        // form stays empty.
        mMode = intent.getIntExtra(ARG_KEY_MODE, 0);

        mImageViewProfile = (ImageView) findViewById(R.id.imageViewProfile);
        mEditTextFullName = (EditText) findViewById(R.id.editTextFullName);
        mEditTextNickname = (EditText) findViewById(R.id.editTextNickname);
        mEditTextBirthDate = (EditText) findViewById(R.id.editTextBirthDate);
        mRadioGroupGender = (RadioGroup) findViewById(R.id.radioGroupGender);
        mRadioMale = (RadioButton) findViewById(R.id.male);
        mRadioFemale = (RadioButton) findViewById(R.id.female);

        mBtnSave = (Button) findViewById(R.id.buttonSave);
        mBtnSave.setOnClickListener(mSaveClickListener);

        UserSessionManager sessionManager = UserSessionManager.getInstance(getApplicationContext());
        // The listener key is the class's simple name; onDestroy removes it with the same key.
        sessionManager.addAccessTokenObtainedListener(getClass().getSimpleName(), this);

        if (mMode == MODIFY_MODE) {
            User user = sessionManager.getSession().getUser(getApplicationContext());
            if (user != null) {
                // Asks the session manager for the account data, then re-reads the session user on
                // the next line and builds mUser from that result.
                sessionManager.getUserAccountData(getApplicationContext(), user.getUsername(), user.getUserDevice().getDeviceId(), 1);
                user = sessionManager.getSession().getUser(getApplicationContext());
                mUser = new User(user);
                // Only modify mode relabels the button; create mode keeps the layout's default
                // text.
                mBtnSave.setText(R.string.button_save);
            }
        } else if (mMode == CREATE_MODE) {
            mUser = (User) intent.getSerializableExtra(ARG_KEY_USER);
        }

        mImageViewProfile.setOnClickListener(mProfileImageClickListener);
        mEditTextBirthDate.setOnClickListener(mBirthDateClickListener);

        mEditTextFullName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() >= 1) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Shows dates as yyyy-MM-dd; save strips the dashes, so "1995-03-07" is stored as
        // "19950307", the 8-character form that the load step below parses.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Default picker date is twenty years before now; it is replaced by the stored birth date
        // when one is loaded.
        Calendar calendar = new DateTime().minusYears(20).toCalendar(Locale.US);

        if (mMode == MODIFY_MODE && mUser != null) {
            String profileImageUrl = mUser.getProfileImageUrl();
            String fullName = mUser.getFullName();
            String nickname = mUser.getNickname();
            String birthDate = mUser.getBirthDate();
            String gender = mUser.getGender();

            if (profileImageUrl != null && !profileImageUrl.equals("")) {
                // No-cache and no-store policies for both memory and network make Picasso skip its
                // caches and write nothing to them, so each open loads the image from the network.
                Picasso.with(getApplicationContext()).load(profileImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(mImageViewProfile);
            }
            if (fullName != null && !fullName.equals("")) {
                mEditTextFullName.setText(fullName);
            }
            if (nickname != null && !nickname.equals("")) {
                mEditTextNickname.setText(nickname);
            }
            // Only an 8-character yyyyMMdd value is parsed; any other length leaves the field
            // empty and the picker at the default date. Setting calendar here also moves the
            // picker's starting date.
            if (birthDate != null && birthDate.length() == 8) {
                DateTime dtBirthDate = DateUtil.convertStringToDateTime("yyyyMMdd", birthDate);
                calendar.setTime(dtBirthDate.toDate());
                mEditTextBirthDate.setText(dateFormatter.format(calendar.getTime()));
            }
            if (gender != null && !gender.equals("")) {
                // Any value other than m or f, in any case, leaves both radio buttons unchecked.
                if (gender.equalsIgnoreCase("m")) {
                    mRadioMale.setChecked(true);
                } else if (gender.equalsIgnoreCase("f")) {
                    mRadioFemale.setChecked(true);
                }
            }
        }

        Context context = this;

        // use a Holo dialog theme on Samsung Lollipop devices
        if (isBrokenSamsungDevice()) {
            context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        }

        // The dialog opens on calendar's year, month and day. The listener gets a zero-based
        // month, the same form Calendar.set takes, so it is passed through unchanged; only the
        // date part of newDate is formatted.
        mDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                mEditTextBirthDate.setText(dateFormatter.format(newDate.getTime()));

            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * True only when the manufacturer string equals "samsung" ignoring case and the SDK level is
     * LOLLIPOP or LOLLIPOP_MR1.
     */
    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    private static boolean isBetweenAndroidVersions(int min, int max) {
        // Inclusive at both ends, so with min 21 and max 22 both levels 21 and 22 match.
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen view hit on every resume, including returns from the photo picker.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        UserSessionManager sessionManager = UserSessionManager.getInstance(getApplicationContext());
        sessionManager.removeAccessTokenObtainedListener(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as handled; only the home (up) button acts, by finishing without
        // setting a result.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    View.OnClickListener mProfileImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Asks for any image with crop extras for a 400 by 400 result returned as bitmap
                // data; the answer arrives under REQUEST_CODE_CROP_PHOTO.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                intent.setType("image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 400);
                intent.putExtra("aspectY", 400);
                intent.putExtra("outputX", 400);
                intent.putExtra("outputY", 400);
                intent.putExtra("return-data", true);

                startActivityForResult(Intent.createChooser(intent, "Select profile picture"), REQUEST_CODE_CROP_PHOTO);
            } catch (Exception e) {
                // If building or launching the crop chooser throws, a plain ACTION_PICK chooser is
                // used instead, answered under REQUEST_CODE_PICK_PHOTO.
                Log.e(TAG, e.getMessage(), e);

                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");

                startActivityForResult(Intent.createChooser(intent, "Select profile picture"), REQUEST_CODE_PICK_PHOTO);
            }
        }
    };

    View.OnClickListener mBirthDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reuses the single dialog built in onCreate, so it reopens on the last date picked.
            mDatePickerDialog.show();
        }
    };

    View.OnClickListener mSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The full name is the only required field; any name that is blank after trimming
            // takes the else branch, which focuses the field and shows a toast.
            String fullName = mEditTextFullName.getText().toString().trim();
            int nameLength = fullName.length();

            if (nameLength >= 1) {
                String nickname = mEditTextNickname.getText().toString().trim();
                // Turns the displayed yyyy-MM-dd text into yyyyMMdd; an untouched empty field
                // stays empty.
                String birthDate = mEditTextBirthDate.getText().toString().trim().replaceAll("-", "");
                String gender = "";
                // With no radio button checked the id matches neither button, so gender stays
                // empty and the user's previous gender is kept.
                int selectedGenderId = mRadioGroupGender.getCheckedRadioButtonId();

                if (selectedGenderId == mRadioMale.getId())
                    gender = GENDER_MALE;
                else if (selectedGenderId == mRadioFemale.getId())
                    gender = GENDER_FEMALE;

                Log.d(TAG, "*** gender == " + gender);

                mUser.setFullName(fullName);
                // Empty optional fields leave the existing values in place, so clearing the
                // nickname box does not erase a stored nickname.
                if (!nickname.equals(""))
                    mUser.setNickname(nickname);
                if (!gender.equals(""))
                    mUser.setGender(gender);
                if (!birthDate.equals(""))
                    mUser.setBirthDate(birthDate);
                mUser.setEmail(mUser.getEmail());

                UserSession.setDeviceInformation(getApplicationContext(), mUser);

                // Create mode: the first save signs up, and signUp signs in on success; once
                // mIsSignedUp is true, later saves go straight to sign-in.
                if (mMode == CREATE_MODE) {
                    if (mIsSignedUp) {
                        UserSession.setDeviceInformation(getApplicationContext(), mUser);
                        signIn(new User(mUser));
                    } else {
                        signUp(mUser);
                    }
                } else if (mMode == MODIFY_MODE) {
                    // Modify mode uploads the photo, if any, before the details, using mUser's id.
                    updateUserProfile(mUser.getId(), new User(mUser));
                }
            } else {
                mEditTextFullName.requestFocus();
                Toast.makeText(MyProfileEditActivity.this, R.string.msg_user_fullname_required, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, or with a result other than RESULT_OK, are ignored.
        switch (requestCode) {
            case REQUEST_CODE_CROP_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The crop flow delivers the bitmap itself under the "data" extra; when no
                    // bitmap comes back, the returned URI is read instead.
                    Bundle extras = data.getExtras();
                    // Prefers the bitmap returned in the "data" extra; the URI branch below runs
                    // only when no bitmap came back.
                    Bitmap selectedBitmap = extras != null ? (Bitmap) extras.getParcelable("data") : null;

                    if (selectedBitmap != null) {
                        displaySelectedProfileImage(selectedBitmap);
                    } else if (data.getData() != null) {
                        displaySelectedProfileImage(data.getData());
                    }
                }

                break;
            case REQUEST_CODE_PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();

                    // The plain picker path always goes through the URI overload, which also
                    // applies EXIF rotation.
                    displaySelectedProfileImage(selectedImage);
                }

                break;
        }
    }

    /**
     * Scales down only when wider than 168 pixels, so a 400-pixel crop becomes 168 wide and a
     * 120-pixel image is kept as is. The result is both shown and kept for upload; any exception
     * is logged and the previous image stays.
     */
    private void displaySelectedProfileImage(Bitmap selectedBitmap) {
        try {
            int maxWidth = 168;

            if (selectedBitmap.getWidth() > maxWidth) {
                selectedBitmap = ImageUtil.scaleImage(selectedBitmap, maxWidth);
            }
            mProfileImageBitmap = selectedBitmap;
            mImageViewProfile.setImageBitmap(selectedBitmap);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void displaySelectedProfileImage(Uri selectedImage) {
        Log.d(TAG, "*** selected image = " + selectedImage.getPath());

        // Decodes the image from the URI; if no bitmap is produced, the size log below throws and
        // the catch leaves the previous image in place.
        Bitmap selectedBitmap = ImageUtil.getBitmap(getApplicationContext(), selectedImage);

        try {
            Log.d(TAG, "*** selected image size == " + selectedBitmap.getWidth() + " * " + selectedBitmap.getHeight());

            int orientation = ImageUtil.getExifOrientation(getApplicationContext(), selectedImage);

            // Rotation comes before the width check, so the 168-pixel limit applies to the image
            // as it will be shown.
            selectedBitmap = ImageUtil.rotateImage(selectedBitmap, orientation);

            int maxWidth = 168;

            if (selectedBitmap.getWidth() > maxWidth) {
                selectedBitmap = ImageUtil.scaleImage(selectedBitmap, maxWidth);
            }

            mProfileImageBitmap = selectedBitmap;
            mImageViewProfile.setImageBitmap(selectedBitmap);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void signUp(final User user) {

        // Does nothing when no endpoint is returned; the user gets no message in that case.
        UserAccountSvcApi svc = getUserAccountServiceEndpoint(getApplication());

        if (svc != null) {
            Call<String> call = svc.signUp(user);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String result = response.body();

                        mIsSignedUp = true;

                        Toast.makeText(MyProfileEditActivity.this, R.string.msg_success_signup, Toast.LENGTH_SHORT).show();

                        // A successful sign-up body is read as the new numeric user id, which is
                        // set on both the user and its device before signing in.
                        Long userId = Long.parseLong(result);

                        user.setId(userId);

                        UserSession.setDeviceInformation(getApplicationContext(), user);
                        user.getUserDevice().setUserId(userId);

                        signIn(user);
                    } else {
                        int statusCode = response.code();
                        // Builds messages such as "409 - Conflict" from the status code and
                        // reason; the error body is read only for the log, and a failed read is
                        // ignored.
                        String errorMsg = statusCode + " - " + response.message();

                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ignore) {
                        }

                        Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_signup, errorMsg), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_signup, t.getMessage()), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends the given user to the sign-in endpoint; on success the session manager records the
     * sign-in with that same user rather than the response body.
     */
    private void signIn(final User user) {
        UserAccountSvcApi svc = getUserAccountServiceEndpoint(getApplicationContext());

        if (svc != null) {
            Call<User> call = svc.signIn(user);

            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Response<User> response) {
                    if (response.isSuccess()) {
                        User responseUser = response.body();

                        UserSessionManager.getInstance(getApplicationContext()).signedInWithEmail(getApplicationContext(), user);

                        Toast.makeText(MyProfileEditActivity.this, R.string.msg_success_signin, Toast.LENGTH_SHORT).show();

                        Intent intent = getIntent();
                        // Finishes with result code 100 and the incoming intent, which is distinct
                        // from the RESULT_OK used after a modify-mode save.
                        MyProfileEditActivity.this.setResult(100, intent);
                        MyProfileEditActivity.this.finish();
                    } else {
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();

                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ignore) {
                        }

                        Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_signin, errorMsg), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_signin, t.getMessage()), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onAccessTokenObtained(User user, AccessToken accessToken, boolean success) {
        Log.d(TAG, " *** onAccessTokenObtained: " + success);

        if (!success) {
            Toast.makeText(this, getString(R.string.msg_fail_signin, "failed to get the access token"), Toast.LENGTH_SHORT).show();
        } else {
            // success is always true in this branch, so only the bitmap check decides.
            if (success && mProfileImageBitmap != null) {
                String filename = user.getId() + ".jpg";
                user.setProfileImageUrl(filename);
                updateUserProfile(user.getId(), user);
            }
        }
    }

    /**
     * With a chosen photo, it writes it as a quality-100 JPEG named after the user id (id 42 gives
     * "42.jpg"), uploads it under the "profile_image" field, and sends the details only after the
     * upload succeeds; without a photo it sends the details at once.
     */
    private void updateUserProfile(final long userId, final User user) {
        if (mProfileImageBitmap != null) {
            String filename = userId + ".jpg";

            File imageFile = ImageUtil.compressImage(getApplicationContext(), filename, mProfileImageBitmap, Bitmap.CompressFormat.JPEG, 100);

            FileSvcApi svc = getFileServiceEndpoint(getApplicationContext());
            if (svc != null) {
                RequestBody file = RequestBody.create(MediaType.parse("image/*"), imageFile);

                Call<ResponseResources<String>> call = svc.upload("profile_image", filename, file);

                call.enqueue(new Callback<ResponseResources<String>>() {
                    @Override
                    public void onResponse(Response<ResponseResources<String>> response) {
                        if (response.isSuccess()) {
                            ResponseResources<String> result = response.body();

                            Log.d(TAG, "*** upload file success: " + result.getContent());

                            String imageUrl = result.getContent();
                            Map<String, Object> metadata = result.getMetadata();
                            String responseCode = (String) metadata.get("responseCode");
                            String responseMessage = (String) metadata.get("responseMessage");

                            // An HTTP success can still carry a metadata responseCode of "fail" in
                            // any case; that shows the server's message and skips the detail
                            // update.
                            if (responseCode != null && responseCode.equalsIgnoreCase("fail")) {
                                Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, responseMessage), Toast.LENGTH_SHORT).show();
                            } else {
                                // The upload's content is taken as the new image URL before the
                                // profile details are sent.
                                user.setProfileImageUrl(imageUrl);
                                updateUserProfileDetail(userId, user);
                            }
                        } else {
                            int statusCode = response.code();
                            String errorMsg = statusCode + " - " + response.message();

                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                            } catch (IOException ignore) {
                            }

                            Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, errorMsg), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, t.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            updateUserProfileDetail(userId, user);
        }
    }

    private void updateUserProfileDetail(final long userId, final User user) {
        // Saves the user in the local session before the network call, so the local copy holds the
        // edits even when the server update fails.
        UserSessionManager.getInstance(getApplicationContext()).saveUser(getApplicationContext(), user);

        UserAccountSvcApi svc = getUserAccountServiceEndpoint(getApplicationContext());
        if (svc != null) {
            Call<String> call = svc.updateUserProfile(userId, user);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    if (response.isSuccess()) {
                        String result = response.body();

                        Toast.makeText(MyProfileEditActivity.this, R.string.msg_success_save, Toast.LENGTH_SHORT).show();

                        // Only modify mode finishes here, with RESULT_OK; in create mode the
                        // activity is finished by the sign-in success path.
                        if (mMode == MODIFY_MODE) {
                            Intent intent = getIntent();
                            MyProfileEditActivity.this.setResult(RESULT_OK, intent);
                            MyProfileEditActivity.this.finish();
                        }
                    } else {
                        int statusCode = response.code();
                        String errorMsg = statusCode + " - " + response.message();

                        try {
                            ResponseBody errorBody = response.errorBody();
                            Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                        } catch (IOException ignore) {
                        }

                        // A failed update leaves the activity open with the entered values, so the
                        // user can press Save again.
                        Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, errorMsg), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                    Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, t.getMessage()), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
