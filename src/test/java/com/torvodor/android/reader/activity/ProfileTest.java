/*
 * Tests the profile section that MainActivity opens from its drawer, and the profile edit activity
 * started from it. Native graphics mode gives real Bitmap encoding, decoding and sizes.
 * showProfile clicks drawer item 2 and waits for the MyProfileFragment tag. openProfileEdit then
 * builds MyProfileEditActivity from the intent the profile started. Server state is read through
 * UserAccountSvc, or with a raw HTTP GET that carries the session's bearer token. The tests cover
 * uploading a picture and renaming, rotating and scaling a picked photo, signing in from the
 * profile, and choosing a language.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.torvodor.android.lib.auth.User;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * The item view comes from the adapter's getView because performItemClick needs a view along
     * with position 2 and id 2.
     */
    private static Fragment showProfile(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.listViewDrawer);
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MyProfileFragment") != null);
        return main.getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
    }

    /**
     * Reads the demo user back from the server by username, with the arguments shown.
     */
    private User storedDemoUser() throws Exception {
        return UserAccountSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext), true)
                .findByUsername(TestSupport.DEMO_USERNAME, "d").execute().body();
    }

    /** The language the stand-in keeps on the demo user's device (UserDevice has no getter). */
    private String storedDeviceLanguage() {
        // Requests the same findByUsername endpoint directly and reads userDevice.language from
        // the JSON with Gson. It needs a signed-in session for the bearer token.
        String url = AndroidUtil.getSecuredServiceUrl(mContext) + "/v1/users/findByUsername?username=" + TestSupport.DEMO_USERNAME;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer "
                    + UserSessionManager.getInstance(mContext).getSession().getAccessToken(mContext).getAccessToken());
            // try-with-resources closes the reader. Any IOException, including a failed
            // connection, becomes an AssertionError.
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("userDevice").get("language").getAsString();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a fresh MainActivity for tests that do not need it afterwards.
     */
    private MyProfileEditActivity openProfileEdit() {
        return openProfileEdit(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private MyProfileEditActivity openProfileEdit(MainActivity main) {
        showProfile(main).getView().findViewById(R.id.buttonEditProfile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent is passed to the new activity so that it gets the same extras.
        return Robolectric.buildActivity(MyProfileEditActivity.class, intent).setup().get();
    }

    @Test
    public void theProfileEditUploadsAPictureAndSavesTheNewName() throws Exception {
        TestSupport.signInDemoUser(mContext);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyProfileEditActivity edit = openProfileEdit(main);
        EditText name = (EditText) edit.findViewById(R.id.editTextFullName);
        assertEquals("Demo Reader", name.getText().toString());

        edit.findViewById(R.id.imageViewProfile).performClick();
        // The image click starts an activity for result. The test answers with a 400x300 bitmap in
        // the "data" extra, the way a cropping picker replies.
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        Bitmap cropped = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        name.setText("Demo Renamed");
        edit.findViewById(R.id.buttonSave).performClick();
        // Saving finishes asynchronously, and finishing marks that the save is done.
        waitFor(edit::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // back on Profile, the new name shows
        TextView shownName = (TextView) main.findViewById(R.id.textViewName);
        assertEquals("Demo Renamed", shownName.getText().toString());
        User stored = storedDemoUser();
        assertEquals("Demo Renamed", stored.getFullName());
        // The uploaded image is expected at a path ending in /profile_image/1.jpg.
        assertTrue(stored.getProfileImageUrl().endsWith("/profile_image/1.jpg"));
        try (InputStream in = new URL(stored.getProfileImageUrl()).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            // Scaled to a width of 168 with the aspect ratio kept: 168/400 = 0.42, and 300 × 0.42
            // = 126.
            assertEquals(168, uploaded.getWidth());
            assertEquals(126, uploaded.getHeight());
        }
    }

    @Test
    public void aPickedPhotoIsTurnedUprightAndScaled() throws Exception {
        TestSupport.signInDemoUser(mContext);
        MyProfileEditActivity edit = openProfileEdit();
        // Writes a 400x200 JPEG, then tags EXIF orientation as rotate 90 without changing the
        // pixels.
        File photo = new File(mContext.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // the plain picker's answer (request 2), used where the cropping picker can't be started
        edit.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ImageView image = (ImageView) edit.findViewById(R.id.imageViewProfile);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Turned upright, the image is 200x400. Scaled to a width of 168 the factor is 0.84,
        // giving a height of 336.
        assertEquals(168, shown.getWidth());
        assertEquals(336, shown.getHeight());
    }

    @Test
    public void signingInFromTheProfileSectionShowsTheUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment profile = showProfile(main);
        // While signed out, the login button starts AuthActivity. The test does not run it and
        // signs in directly instead.
        profile.getView().findViewById(R.id.buttonLogin).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the sign-in screen signs the user in through the session manager
        TestSupport.signInDemoUser(mContext);
        TextView email = (TextView) profile.getView().findViewById(R.id.textViewEmail);
        // The fragment is expected to pick up the new session without being recreated: the email
        // shows the username and the login button is hidden.
        waitFor(() -> TestSupport.DEMO_USERNAME.equals(email.getText().toString()));
        assertEquals(View.GONE, profile.getView().findViewById(R.id.buttonLogin).getVisibility());
    }

    @Test
    public void aChosenLanguageReachesTheBackendForASignedInUser() throws Exception {
        TestSupport.signInDemoUser(mContext);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment profile = showProfile(main);
        profile.getView().findViewById(R.id.buttonSelectLanguage).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("LanguageChooserDialogFragment") != null);
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("LanguageChooserDialogFragment");
        AlertDialog dialog = (AlertDialog) chooser.getDialog();
        // List item 2 is checked, which the test expects to be Japanese ("ja").
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView label = (TextView) profile.getView().findViewById(R.id.textViewMyNativeLanguage);
        waitFor(() -> "Japanese".equals(label.getText().toString()));
        // The choice is stored locally at once. The backend copy changes later, hence the waitFor.
        assertEquals("ja", AndroidUtil.getUserLanguage(mContext));
        waitFor(() -> "ja".equals(storedDeviceLanguage()));
    }
}
