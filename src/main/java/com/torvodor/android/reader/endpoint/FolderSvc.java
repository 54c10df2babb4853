/*
 * Builds a signed-in Retrofit client for the folder endpoints with the trusted-client id, and
 * stores it in a static field that each call overwrites.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;

public class FolderSvc {

    private static FolderSvcApi svc_;

    public static synchronized FolderSvcApi init(Context context, String endpoint) {
        String loginEndpoint = endpoint + "/oauth/token";
        svc_ = new SecuredRestBuilder()
                .setContext(context)
                .setSignedIn(true)
                .setLoginEndpoint(loginEndpoint)
                .setClientId("trusted-client")
                .setEndpoint(endpoint)
                .build()
                .create(FolderSvcApi.class);

        return svc_;
    }
}
