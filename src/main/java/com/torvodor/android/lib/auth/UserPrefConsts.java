/*
 * Names the SharedPreferences files and the keys inside them that UserSession reads and writes.
 * Profile fields and the premium level live in the "user" file, token fields in "oauth", and the
 * purchased sku in "owned.product". Facebook login keys are grouped separately. Because each file
 * is cleared as a whole, moving a key to another file changes what each clear method erases.
 */
package com.torvodor.android.lib.auth;

public class UserPrefConsts {

    public static final String PREF_NAME_USER = "user";
    public static final String PREF_KEY_USER_ID = "user.id";
    public static final String PREF_KEY_USER_PROFILE_IMAGE = "user.profile.image";
    public static final String PREF_KEY_USER_FULL_NAME = "user.full.name";
    public static final String PREF_KEY_USERNAME = "user.username";
    public static final String PREF_KEY_USER_SIGNUP_TYPE = "user.signup.type";
    public static final String PREF_KEY_USER_EMAIL = "user.email";
    /**
     * Stored in the "user" file, not beside the sku. Clearing the user file therefore also drops
     * the premium level, and clearOwnedProduct has to remove it by key.
     */
    public static final String PREF_KEY_USER_PREMIUM_LEVEL = "user.premium.level";

    public static final String PREF_NAME_OAUTH = "oauth";
    public static final String PREF_KEY_OAUTH_ACCESS_TOKEN = "oauth.access.token";
    public static final String PREF_KEY_OAUTH_REFRESH_TOKEN = "oauth.refresh.token";
    public static final String PREF_KEY_OAUTH_TOKEN_TYPE = "oauth.token.type";
    public static final String PREF_KEY_OAUTH_EXPIRES_IN = "oauth.expires.in";
    public static final String PREF_KEY_OAUTH_CLIENT_ID = "oauth.client.id";
    /**
     * Written by saveAccessToken as epoch milliseconds taken at the moment of saving.
     */
    public static final String PREF_KEY_OAUTH_TIMESTAMP = "oauth.timestamp";

    // Preference name and key strings for Facebook Login
    public static final String PREF_NAME_FACEBOOK = "facebook";
    public static final String PREF_KEY_FACEBOOK_ACCESS_TOKEN = "facebook.access.token";
    public static final String PREF_KEY_FACEBOOK_ACCESS_TOKEN_EXPIRES = "facebook.access.token.expires";

    // Preference name and key strings for In-App Billing
    public static final String PREF_NAME_OWNED_PRODUCT = "owned.product";
    public static final String PREF_KEY_OWNED_PRODUCT_SKU = "owned.product.sku";

}
