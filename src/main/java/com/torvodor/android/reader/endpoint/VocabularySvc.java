/*
 * Builds the signed-in VocabularySvcApi client the same way UserChannelSvc builds its client, with
 * the token URL at the endpoint plus /oauth/token; each call replaces the cached client.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;

public class VocabularySvc {

    private static VocabularySvcApi svc_;

    public static synchronized VocabularySvcApi init(Context context, String oauthEndpoint) {
        svc_ = (new SecuredRestBuilder()).setContext(context).setSignedIn(true).setLoginEndpoint(oauthEndpoint + "/oauth/token")
                .setClientId("trusted-client").setEndpoint(oauthEndpoint).build().create(VocabularySvcApi.class);
        return svc_;
    }

}
