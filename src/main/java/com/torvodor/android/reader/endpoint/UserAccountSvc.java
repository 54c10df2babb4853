/*
 * Builds the Retrofit client for the user account endpoints and stores it in a static field. Three
 * init overloads choose the login: a fixed normal-client account, the user's own username and
 * password, or signed-in mode. The signed-in overload falls back to the normal-client login when
 * signedIn is false.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.android.lib.util.DataMaskObfuscator;

public class UserAccountSvc {

    private static UserAccountSvcApi userSvc_;

    /**
     * This normal-client login is the one the signed-in overload falls back to. It uses one
     * decoded string as both the password and the client secret.
     */
    public static synchronized UserAccountSvcApi init(Context context, String endpoint) {
        userSvc_ = new SecuredRestBuilder()
                .setContext(context)
                .setLoginEndpoint(endpoint + "/oauth/token")
                .setUsername("normal-client")
                .setPassword(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setClientId("normal-client")
                .setClientSecret(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setEndpoint(endpoint)
                .build()
                .create(UserAccountSvcApi.class);

        return userSvc_;
    }

    /**
     * Logs in with the caller's own username and password under the trusted-client id, with no
     * client secret.
     */
    public static synchronized UserAccountSvcApi init(Context context, String endpoint, String username, String password) {
        String loginEndpoint = endpoint + "/oauth/token";
        userSvc_ = new SecuredRestBuilder()
                .setContext(context)
                .setLoginEndpoint(loginEndpoint)
                .setUsername(username)
                .setPassword(password)
                .setClientId("trusted-client")
                .setEndpoint(endpoint)
                .build()
                .create(UserAccountSvcApi.class);

        return userSvc_;
    }

    /**
     * Signed-in mode sets neither a username nor a password. A false signedIn takes the
     * normal-client path instead.
     */
    public static synchronized UserAccountSvcApi init(Context context, String endpoint, boolean signedIn) {
        if (!signedIn)
            return init(context, endpoint);
        String loginEndpoint = endpoint + "/oauth/token";
        userSvc_ =
                new SecuredRestBuilder()
                        .setContext(context)
                        .setSignedIn(signedIn)
                        .setLoginEndpoint(loginEndpoint)
                        .setClientId("trusted-client")
                        .setEndpoint(endpoint)
                        .build()
                        .create(UserAccountSvcApi.class);

        return userSvc_;
    }
}
