/*
 * Declares the user account calls: sign-up, several sign-in styles, sign-out, and profile,
 * access-info and language updates. It also covers password reset, lookup by username, the
 * existence check and account deletion. Paths that act on one user carry the id as a {userId}
 * segment, while others send it as a query or form field. Sign-in calls post a User body and
 * return a User.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.lib.auth.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserAccountSvcApi {
    final static String API_VERSION = "v1";

    final static String USER_SVC_PATH = "/" + API_VERSION +  "/users";
    /**
     * {userId} is filled from the method's long userId; for example, 7 gives /v1/users/7/access.
     */
    final static String USER_ACCESS_INFO_PATH = USER_SVC_PATH + "/{userId}/access";
    final static String USER_PROFILE_PATH = USER_SVC_PATH + "/{userId}/profile";
    final static String USER_SIGN_IN_PATH = USER_SVC_PATH + "/signin";
    final static String USER_SIGN_UP_PATH = USER_SVC_PATH + "/signup";

    final static String USER_REQ_PASSWORD_RESET_PATH = USER_SVC_PATH+"/requestPasswordReset";
    final static String USER_FIND_BY_USERNAME_PATH = USER_SVC_PATH + "/findByUsername";
    final static String USER_SIGN_OUT_PATH = USER_SVC_PATH + "/signout";
    final static String USER_LANGUAGE_PATH = USER_SVC_PATH + "/{userId}/language";

    final static String USER_SIMPLE_SIGN_IN_PATH = USER_SVC_PATH + "/simpleSignin";

    final static String USER_DELETE_PATH = USER_SVC_PATH + "/delete";
    final static String USER_EXIST_BY_USERNAME_PATH = USER_SVC_PATH + "/existByUsername";

    /**
     * Posts the User as the request body and parses the reply into a User.
     */
    @POST(USER_SIMPLE_SIGN_IN_PATH)
    Call<User> simpleSignIn(@Body User user);

    /**
     * Same shape as simpleSignIn, but it targets the signin path.
     */
    @POST(USER_SIGN_IN_PATH)
    Call<User> signIn(@Body User user);

    /**
     * Uses POST, not PUT, and sends the id both in the path and possibly inside the body.
     */
    @POST(USER_ACCESS_INFO_PATH)
    Call<String> updateUserAccessInfo(@Path("userId") long userId,
                                      @Body User user);

    @POST(USER_PROFILE_PATH)
    Call<String> updateUserProfile(@Path("userId") long userId,
                                   @Body User user);

    @POST(USER_SIGN_UP_PATH)
    Call<String> signUp(@Body User user);


    @FormUrlEncoded
    @POST(USER_SIGN_OUT_PATH)
    Call<String> signOut( @Field("userId") long userId,
                          @Field("deviceId") String deviceId);

    @GET(USER_FIND_BY_USERNAME_PATH)
    Call<User> findByUsername(@Query("username") String username,
                              @Query("deviceId") String deviceId);

    /**
     * The parameter is named email, but it is sent under the username query key.
     */
    @PUT(USER_REQ_PASSWORD_RESET_PATH)
    Call<String> requestForPasswordReset(@Query("username") String email);


    /**
     * Mixes a path id with form fields: the userId goes in the URL, while deviceId and language
     * are sent in the body.
     */
    @FormUrlEncoded
    @POST(USER_LANGUAGE_PATH)
    Call<String> updateUserLanguage(@Path("userId") long userId,
                                         @Field("deviceId") String deviceId,
                                         @Field("language") String language);

    /**
     * A DELETE carries its data as query parameters rather than a body.
     */
    @DELETE(USER_DELETE_PATH)
    Call<String> deleteUserAccount(@Query("userId") long userId,
                                   @Query("deviceId") String deviceId,
                                   @Query("username")String username);


    /**
     * Returns the answer as a String, so callers must parse it themselves.
     */
    @GET(USER_EXIST_BY_USERNAME_PATH)
    Call<String> existByUsername(@Query("username") String username);
}
