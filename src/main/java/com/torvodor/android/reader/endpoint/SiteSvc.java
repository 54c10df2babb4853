/*
 * Builds the Retrofit client for the site endpoints and stores it in a static field. Three init
 * overloads pick the login: a fixed normal-client account, signed-in mode, or a caller-supplied
 * username and password. The last two use the trusted-client id, and every overload overwrites the
 * same field.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.android.lib.util.DataMaskObfuscator;

public class SiteSvc {

    private static SiteSvcApi siteSvc_;

    /**
     * Uses one decoded string as both the password and the client secret for the normal-client
     * login.
     */
    public static synchronized SiteSvcApi init(Context context, String endpoint) {
        siteSvc_ = new SecuredRestBuilder()
                .setContext(context)
                .setLoginEndpoint(endpoint + "/oauth/token")
                .setUsername("normal-client")
                .setPassword(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setClientId("normal-client")
                .setClientSecret(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setEndpoint(endpoint)
                .build()
                .create(SiteSvcApi.class);

        return siteSvc_;
    }

    /**
     * A false signedIn delegates to the two-argument init, so the fixed normal-client account is
     * used.
     */
    public static synchronized SiteSvcApi init(Context context, String endpoint, boolean signedIn) {
        if (!signedIn)
            return init(context, endpoint);
        String loginEndpoint = endpoint + "/oauth/token";
        siteSvc_ =
                new SecuredRestBuilder()
                        .setContext(context)
                        .setSignedIn(signedIn)
                        .setLoginEndpoint(loginEndpoint)
                        .setClientId("trusted-client")
                        .setEndpoint(endpoint)
                        .build()
                        .create(SiteSvcApi.class);

        return siteSvc_;
    }

    /**
     * Logs in with the caller's own username and password under the trusted-client id. No client
     * secret is set here.
     */
    public static synchronized SiteSvcApi init(Context context, String endpoint, String username, String password) {
        String loginEndpoint = endpoint + "/oauth/token";
        siteSvc_ = new SecuredRestBuilder()
                .setContext(context)
                .setLoginEndpoint(loginEndpoint)
                .setUsername(username)
                .setPassword(password)
                .setClientId("trusted-client")
                .setEndpoint(endpoint)
                .build()
                .create(SiteSvcApi.class);

        return siteSvc_;
    }
}
