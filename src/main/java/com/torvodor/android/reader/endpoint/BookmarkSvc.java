/*
 * Builds a Retrofit client for the bookmark endpoints through SecuredRestBuilder in signed-in mode
 * with the trusted-client id, and stores it in a static field that each init call overwrites.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;

public class BookmarkSvc {

    private static BookmarkSvcApi svc_;

    public static synchronized BookmarkSvcApi init(Context context, String endpoint) {
        // The token URL is the base URL with /oauth/token appended, so a base of host/api gives
        // host/api/oauth/token.
        String loginEndpoint = endpoint + "/oauth/token";
        svc_ = new SecuredRestBuilder()
                .setContext(context)
                .setSignedIn(true)
                .setLoginEndpoint(loginEndpoint)
                .setClientId("trusted-client")
                .setEndpoint(endpoint)
                .build()
                .create(BookmarkSvcApi.class);

        return svc_;
    }
}
