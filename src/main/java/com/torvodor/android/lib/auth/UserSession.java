/*
 * Keeps the signed-in user's profile and OAuth token both in memory and in SharedPreferences, and
 * records the purchased product and premium level. getUser returns the cached user or rebuilds it
 * from the "user" file, using the stored sign-up type as the marker that a user was saved. A
 * missing sign-up type wipes the session instead. Every user returned or saved gets its device
 * details refreshed through setDeviceInformation. The sign-in flag, session id and session type
 * exist only in memory, while the clear methods erase whole preference files or single keys.
 */
package com.torvodor.android.lib.auth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.torvodor.android.lib.client.oauth.AccessToken;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.DeviceIdentifier;

import java.util.Date;
import java.util.Locale;

public class UserSession {

    private static final String TAG = "UserSession";

    /**
     * The sign-in flag is never persisted or derived from the stored user. After a restart it is
     * false until setSignedIn is called, even when getUser can still load a saved profile.
     */
    private boolean isSignedIn;
    private String sessionId;
    private String sessionType;
    private User user;

    /**
     * Resets the in-memory state and erases the whole "user" and "oauth" files, including the
     * premium level key. The session type and the "owned.product" sku are left in place.
     */
    public void clearAll(Context context) {
        isSignedIn = false;
        sessionId = null;
        user = null;
        clearUser(context);
        clearAccessToken(context);
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public void setSignedIn(boolean signedIn) {
        isSignedIn = signedIn;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    /**
     * With a cached user, the profile is not reread, but its device details are refreshed on every
     * call. Otherwise the profile is rebuilt from preferences, where a missing id reads as 0 and
     * missing strings as null.
     */
    public User getUser(Context context) {
        User user = null;

        if (this.user != null) {
            setDeviceInformation(context, this.user);
            user = this.user;
        } else {
            String signUpType = AndroidUtil.getSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_SIGNUP_TYPE, null);
            long userId = AndroidUtil.getSharedPreferenceLong(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_ID, 0);
            String username = AndroidUtil.getSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USERNAME, null);
            String name = AndroidUtil.getSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_FULL_NAME, null);
            String email = AndroidUtil.getSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_EMAIL, null);
            String profileImage = AndroidUtil.getSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_PROFILE_IMAGE, null);

            Log.d(TAG, "*** signUpType = " + signUpType + ", username = " + username);

            // No sign-up type means no saved user. Even if a user id alone were stored, the
            // session is cleared, the OAuth token is erased as a side effect, and null is
            // returned.
            if (signUpType == null) {
                clearAll(context);
            } else {
                if (this.user == null) {
                    this.user = new User();
                }
                this.user.setSignUpType(signUpType);
                this.user.setId(userId);
                this.user.setUsername(username);
                this.user.setFullName(name);
                this.user.setEmail(email);
                this.user.setProfileImageUrl(profileImage);
                setDeviceInformation(context, this.user);
                user = this.user;
            }
        }
        return user;
    }

    /**
     * Reuses the user's existing UserDevice or creates one, overwriting every field with current
     * values on each call. Country, language, IP address, carrier and app version can change
     * between calls, so the values reflect the latest call. A null user is returned unchanged with
     * nothing done.
     */
    public static final User setDeviceInformation(Context context, User user) {
        if (user != null) {
            UserDevice userDevice = user.getUserDevice();
            if (userDevice == null) {
                userDevice = new UserDevice();
            }
            userDevice.setUserId(user.getId());
            userDevice.setUsername(user.getUsername());

            String deviceId = DeviceIdentifier.getID(context);
            userDevice.setDeviceId(deviceId);

            String userCountry = AndroidUtil.getUserCountry();
            userDevice.setCountry(userCountry);

            String userLanguage = AndroidUtil.getUserLanguage(context);
            userDevice.setLanguage(userLanguage);

            String ipAddress = AndroidUtil.getLocalIpAddress();
            userDevice.setLastAccessIpAddress(ipAddress);

            // Defaults to "phone"; only AndroidUtil.isTablet switches it to "tablet".
            String deviceType = "phone";
            if (AndroidUtil.isTablet(context)) {
                deviceType = "tablet";
            }
            userDevice.setDeviceType(deviceType);

            String deviceName = AndroidUtil.getDeviceName();
            userDevice.setDeviceName(deviceName);

            String screenResolution = AndroidUtil.getScreenResolution(context);
            userDevice.setScreenResolution(screenResolution);

            Locale deviceLocale = Locale.getDefault();
            userDevice.setLocale(deviceLocale.toString());

            userDevice.setOs("android");

            userDevice.setOsVersionCode(Build.VERSION.SDK_INT);
            userDevice.setOsVersionName(Build.VERSION.RELEASE);

            // If the package lookup throws, any version field not yet set keeps its previous
            // value, or its default on a new device. The fields that follow are still filled.
            try {
                long appVersionCode = AndroidUtil.getPackageInfo(context).versionCode;
                userDevice.setAppVersionCode(appVersionCode);
                String appVersionName = AndroidUtil.getPackageInfo(context).versionName;
                userDevice.setAppVersionName(appVersionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            String appInstaller = AndroidUtil.getInstallerPackageName(context);
            userDevice.setAppInstaller(appInstaller);

            String releasedAppStore = AndroidUtil.getReleasedInstallerPackageName(context);
            userDevice.setReleasedAppStore(releasedAppStore);

            String mobileCarrierName = AndroidUtil.getMobileCarrierName(context);
            userDevice.setCarrier(mobileCarrierName);

            user.setUserDevice(userDevice);
        }

        return user;
    }

    /**
     * The cache is replaced even when the argument is null. A null user writes nothing, so the
     * next getUser reloads the previously stored profile. The profile can only be reloaded later
     * if its sign-up type is non-null.
     */
    public void saveUser(Context context, User user) {

        this.user = user;

        if (user != null) {
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_SIGNUP_TYPE, user.getSignUpType());
            AndroidUtil.putSharedPreferenceLong(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_ID, user.getId());
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USERNAME, user.getUsername());
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_FULL_NAME, user.getFullName());
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_EMAIL, user.getEmail());
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_PROFILE_IMAGE, user.getProfileImageUrl());
            // Attaches device details to the same object that was just cached, so getUser returns
            // it already filled.
            setDeviceInformation(context, user);
        }
    }

    public void clearUser(Context context) {
        this.user = null;
        AndroidUtil.clearSharedPreference(context, UserPrefConsts.PREF_NAME_USER);
    }

    /**
     * A token is built only when an access token string is stored. Other fields may be null, and
     * missing expires-in and timestamp values read as 0.
     */
    public AccessToken getAccessToken(Context context) {
        String accessTokenValue = AndroidUtil.getSharedPreferenceString(
                context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_ACCESS_TOKEN, null);
        String refreshTokenValue = AndroidUtil.getSharedPreferenceString(
                context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_REFRESH_TOKEN, null);
        String tokenType = AndroidUtil.getSharedPreferenceString(
                context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_TOKEN_TYPE, null);
        long expiresIn = AndroidUtil.getSharedPreferenceLong(
                context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_EXPIRES_IN, 0);
        String clientId = AndroidUtil.getSharedPreferenceString(
                context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_CLIENT_ID, null);
        long timestamp = AndroidUtil.getSharedPreferenceLong(
                context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_TIMESTAMP, 0);

        AccessToken accessToken = null;
        if (accessTokenValue != null) {
            accessToken = new AccessToken();
            accessToken.setAccessToken(accessTokenValue);
            accessToken.setRefreshToken(refreshTokenValue);
            accessToken.setTokenType(tokenType);
            accessToken.setExpiresIn(expiresIn);
            accessToken.setClientId(clientId);
            accessToken.setTimestamp(timestamp);
        }

        return accessToken;
    }

    /**
     * Mutates the passed token by stamping it with the current time in milliseconds, so the
     * caller's object and the stored copy share that timestamp. A null token writes nothing.
     */
    public void saveAccessToken(Context context, AccessToken accessToken) {

        if (accessToken != null) {
            accessToken.setTimestamp(new Date().getTime());

            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_ACCESS_TOKEN, accessToken.getAccessToken());
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_REFRESH_TOKEN, accessToken.getRefreshToken());
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_TOKEN_TYPE, accessToken.getTokenType());
            // When expiresIn is null, the older stored value stays. For example, after one save
            // with 3600 and a later save with null, getAccessToken still reports 3600.
            if (accessToken.getExpiresIn() != null) {
                AndroidUtil.putSharedPreferenceLong(
                        context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_EXPIRES_IN, accessToken.getExpiresIn());
            }
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_CLIENT_ID, accessToken.getClientId());
            AndroidUtil.putSharedPreferenceLong(
                    context, UserPrefConsts.PREF_NAME_OAUTH, UserPrefConsts.PREF_KEY_OAUTH_TIMESTAMP, accessToken.getTimestamp());
        }

    }

    public void clearAccessToken(Context context) {
        AndroidUtil.clearSharedPreference(context, UserPrefConsts.PREF_NAME_OAUTH);
    }

    /**
     * A null sku writes neither value. The premium level goes into the "user" file, so clearUser
     * and clearAll also remove it.
     */
    public void saveOwnedProduct(Context context, String sku, int premiumLevel) {
        if (sku != null) {
            Log.d(TAG, "*** saveOwnedProduct: sku = " + sku + ", premiumLevel = " + premiumLevel);
            AndroidUtil.putSharedPreferenceString(
                    context, UserPrefConsts.PREF_NAME_OWNED_PRODUCT, UserPrefConsts.PREF_KEY_OWNED_PRODUCT_SKU, sku);
            AndroidUtil.putSharedPreferenceInt(
                    context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_PREMIUM_LEVEL, premiumLevel);
        }
    }

    public String getOwnedProductSku(Context context) {
        String sku = AndroidUtil.getSharedPreferenceString(
                context, UserPrefConsts.PREF_NAME_OWNED_PRODUCT, UserPrefConsts.PREF_KEY_OWNED_PRODUCT_SKU, null);
        return sku;
    }

    /**
     * Returns -1 when no level has been stored. The sku is read only for the log line and does not
     * affect the result.
     */
    public int getPremiumLevel(Context context) {
        String sku = getOwnedProductSku(context);
        int premiumLevel = AndroidUtil.getSharedPreferenceInt(
                context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_PREMIUM_LEVEL, -1);
        Log.d(TAG, "*** sku = " + sku + ", premiumLevel = " + premiumLevel);
        return premiumLevel;
    }

    /**
     * Erases the whole "owned.product" file but only the premium level key of the "user" file,
     * leaving the profile intact.
     */
    public void clearOwnedProduct(Context context) {
        Log.d(TAG, "*** clearOwnedProduct");
        AndroidUtil.clearSharedPreference(context, UserPrefConsts.PREF_NAME_OWNED_PRODUCT);
        AndroidUtil.removeSharedPreference(context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_PREMIUM_LEVEL);
    }

}
