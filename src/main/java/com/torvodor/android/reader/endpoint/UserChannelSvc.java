/*
 * Builds the signed-in UserChannelSvcApi client through SecuredRestBuilder and caches it in a
 * static field, with its token URL formed by appending /oauth/token to the given endpoint.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;

public class UserChannelSvc {

    private static UserChannelSvcApi svc_;

    public static synchronized UserChannelSvcApi init(Context context, String oauthEndpoint) {
        // Each call builds a new client and overwrites the cached one; being synchronized keeps
        // concurrent calls from interleaving the assignment and the return.
        svc_ = (new SecuredRestBuilder()).setContext(context).setSignedIn(true).setLoginEndpoint(oauthEndpoint + "/oauth/token")
                .setClientId("trusted-client").setEndpoint(oauthEndpoint).build().create(UserChannelSvcApi.class);
        return svc_;
    }

}
