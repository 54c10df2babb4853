/*
 * Signs a user in and out of Google+ through a GoogleApiClient and hands the resulting profile to
 * a listener held by weak reference. The client is built in onCreateView, connected in onStart and
 * disconnected in onStop. One button toggles between sign-in and sign-out, depending on whether
 * the client is connected. A connection failure that has a resolution is stored, and once sign-in
 * has been clicked it is launched as an activity for result, after which onActivityResult
 * reconnects. On connection the current person is read, turned into a User and reported; sign-out
 * reports false with a null user.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

public class GoogleAuthFragment_old extends BaseFragment implements View.OnClickListener,
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "GoogleAuthFragment";
	/**
	 * onActivityResult acts only on results with this code, the one passed to
	 * startResolutionForResult.
	 */
	public static final int REQUEST_CODE_SIGN_IN = 40;
	/**
	 * Pixel size written into the tail of the profile image URL in getUserData.
	 */
	private static final int PROFILE_PIC_SIZE = 400;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * A flag indicating that a PendingIntent is in progress.
	 */
	private boolean mIntentInProgress;

	/**
	 * Set when the user asks to sign in, so that a later failure with a resolution is resolved
	 * rather than only stored; cleared on connection and by most activity results.
	 */
	private boolean mSignInClicked;

	/**
	 * Last failure that had a resolution; while it is null, resolveSignInError does nothing.
	 */
	private ConnectionResult mConnectionResult;

	private Button mButtonAuth;

	private WeakReference<GooglePlusSessionChangedListener> mCallbackRef;
	
	/**
	 * Equals the value of Activity.RESULT_OK, so a successful resolution leaves mSignInClicked
	 * set.
	 */
	private static final int RESULT_IN_PROGRESS = -1;

	public interface GooglePlusSessionChangedListener {
		public void onGooglePlusSessionChanged(boolean isLogin, User user);
	}

	/**
	 * Set a callback listener reference
	 * 
	 * @param listener
	 */
	public void setCallbackContainer(Object listener) {
		// Verify that the container implements the callback interface
		try {
			// A listener that is not a GooglePlusSessionChangedListener makes the cast fail, and
			// the exception is rethrown naming the listener.
			mCallbackRef = new WeakReference<GooglePlusSessionChangedListener>(
					(GooglePlusSessionChangedListener) listener);
		} catch (ClassCastException e) {
			// The container doesn't implement the interface, throw exception
			throw new ClassCastException(listener.toString()
					+ " must implement GooglePlusSessionChangedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The client is created here rather than in onCreate, so onStart relies on the view having
		// been built first.
		View view = inflater.inflate(R.layout.fragment_google_login, container, false);

		mButtonAuth = (Button) view.findViewById(R.id.buttonGoogleAuth);
		mButtonAuth.setOnClickListener(this);

		// Initializing google plus api client
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Plus.API, Plus.PlusOptions.builder().build())
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connects on every start, paired with the disconnect in onStop.
		mGoogleApiClient.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onClick(View view) {
		if (!mGoogleApiClient.isConnected()) {
			signInWithGplus();
		} else {
			signOutFromGplus();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// We've resolved any connection errors.  mGoogleApiClient can be used to
		// access Google APIs on behalf of the user.
		Log.d(TAG, "*** onConnected: User is connected!");
		// Clears the flag so that later failures are only stored until the next click.
		mSignInClicked = false;
		getUserData();
		updateUI(true);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "*** onConnectionSuspended");
		// Reconnects at once and puts the button back to its sign-in text.
		mGoogleApiClient.connect();
		updateUI(false);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "*** onConnectionFailed: result = " + result.toString());
		// With no resolution, an error dialog is shown with request code 0 and the result is not
		// stored, so a later click cannot resolve it.
		if (!result.hasResolution()) {
			Log.d(TAG, "*** onConnectionFailed: result.hasResolution() = " + result.hasResolution());
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
			return;
		}

		mConnectionResult = result;
		// Resolves at once only if sign-in was already clicked; otherwise signInWithGplus will use
		// the stored result.
		if (mSignInClicked) {
			resolveSignInError();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + responseCode);
		super.onActivityResult(requestCode, responseCode, intent);

		if (requestCode == REQUEST_CODE_SIGN_IN) {
			// For example, a cancelled result (0) clears the flag, while -1 keeps it.
			if (responseCode != RESULT_IN_PROGRESS){
				mSignInClicked = false;
			}

			mIntentInProgress = false;

			Log.d(TAG, "*** onActivityResult: mGoogleApiClient.isConnecting() = " + mGoogleApiClient.isConnecting());
			// Reconnects unless already connecting, so the outcome of the resolution is applied.
			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

	/**
	 * Sign-in into google
	 */
	private void signInWithGplus() {	
		Log.d(TAG, "*** signInWithGplus: mGoogleApiClient.isConnecting() = " + mGoogleApiClient.isConnecting());
		// Clicks are ignored while connecting. If no failure has been stored yet, nothing launches
		// now, but the flag makes the next onConnectionFailed resolve it.
		if (!mGoogleApiClient.isConnecting()) {
			mSignInClicked = true;
			resolveSignInError();
		}
	}

	/**
	 * Sign-out from google
	 */
	private void signOutFromGplus() {
		if (mGoogleApiClient.isConnected()) {
			Log.d(TAG, "*** Signed out from Google Plus");
			// Clears the default account, then disconnects and reconnects so the client keeps
			// running after sign-out.
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			mGoogleApiClient.connect();
			updateUI(false);

			// Tells the listener the session ended, with a null user.
			mCallbackRef.get().onGooglePlusSessionChanged(false, null);
		}
	}

	/**
	 * Revoking access from google
	 */
	private void revokeGplusAccess() {
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			// Revoking also disconnects; the result callback reconnects the client.
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
			.setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status arg0) {
					Log.d(TAG, "User access revoked!");
					mGoogleApiClient.connect();
				}
			});
		}
	}

	/**
	 * Method to resolve any signin errors
	 * */
	private void resolveSignInError() {
		Log.d(TAG, "*** resolveSignInError: mConnectionResult.hasResolution() = "
				+ (mConnectionResult != null && mConnectionResult.hasResolution()));
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				// Set before launching and cleared again when sending fails, after which the
				// client reconnects.
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, e.getMessage());
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		}
	}

	/**
	 * Fetching user's information name, email, profile pic
	 * */
	private void getUserData() {
		try {
			// Any exception in this block, including one caused by a null field on the person, is
			// caught and logged, and the listener is then not called.
			if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
				Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

				String googleUserId = currentPerson.getId();
				String fullName = currentPerson.getDisplayName();
				String nickname = currentPerson.getNickname();
				String personPhotoUrl = currentPerson.getImage().getUrl();
				String personGooglePlusProfile = currentPerson.getUrl();
				String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
				int gender = currentPerson.getGender();
				String birthday = currentPerson.getBirthday();

				Log.e(TAG, "*** Google+ user [id: " + googleUserId + ", name: " + fullName 
						+ ", nickname: " + nickname + ", email: " + email + ", gender: " + gender 
						+ ", birthday: " + birthday + ", profile: " + personGooglePlusProfile 
						+ ", image: " + personPhotoUrl + "]");

				// replace the trailing size value of the profile pic url with PROFILE_PIC_SIZE
				int pos = personPhotoUrl.length() - 2;
				// Drops the last two characters, so a URL ending in "sz=50" ends in "sz=400".
				personPhotoUrl = personPhotoUrl.substring(0, pos) + GoogleAuthFragment_old.PROFILE_PIC_SIZE;

				// For example, Google id 123 gives the username "g_123".
				String username = "g_" + googleUserId;

				User myUser = new User();
				myUser.setSignUpType("google");
				myUser.setUsername(username);
				// Only the nickname is guarded; the full name and the email are set even when
				// null.
				if (nickname != null) {
					myUser.setNickname(nickname);
				}
				myUser.setFullName(fullName);
				myUser.setEmail(email);
				myUser.setProfileImageUrl(personPhotoUrl);

				mCallbackRef.get().onGooglePlusSessionChanged(true, myUser);
			} else {
				Log.e(TAG, "Person information is null");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Updating the auth button text when signed out
	 * */
	private void updateUI(boolean isSignedIn) {
		// Only signing out changes the text; true leaves the button as it is.
		if (!isSignedIn) {
			mButtonAuth.setText(R.string.button_auth_google);
		}
	}
}
