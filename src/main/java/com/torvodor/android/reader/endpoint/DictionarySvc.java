/*
 * Builds the Retrofit client for the dictionary endpoints and stores it in a static field. When
 * the user is not signed in, the client logs in with the fixed normal-client name. When signed in,
 * it runs in signed-in mode with the trusted-client id. The three-argument init routes the
 * unsigned case back to the two-argument one.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.android.lib.util.DataMaskObfuscator;

public class DictionarySvc {

    private static DictionarySvcApi dicSvc_;

    /**
     * Uses one decoded string as both the password and the client secret for the normal-client
     * login.
     */
    public static synchronized DictionarySvcApi init(Context context, String endpoint) {
        dicSvc_ = new SecuredRestBuilder()
                .setContext(context)
                .setLoginEndpoint(endpoint + "/oauth/token")
                .setUsername("normal-client")
                .setPassword(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setClientId("normal-client")
                .setClientSecret(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setEndpoint(endpoint)
                .build()
                .create(DictionarySvcApi.class);

        return dicSvc_;
    }

    public static synchronized DictionarySvcApi init(Context context, String endpoint, boolean signedIn) {
        // A false signedIn falls through to the normal-client login above.
        if (!signedIn)
            return init(context, endpoint);

        String loginEndpoint = endpoint + "/oauth/token";
        // Signed-in mode sets neither a username nor a password. Authentication here rests on
        // SecuredRestBuilder's signed-in handling.
        dicSvc_ =
                new SecuredRestBuilder()
                        .setContext(context)
                        .setSignedIn(signedIn)
                        .setLoginEndpoint(loginEndpoint)
                        .setClientId("trusted-client")
                        .setEndpoint(endpoint)
                        .build()
                        .create(DictionarySvcApi.class);

        return dicSvc_;
    }
}
