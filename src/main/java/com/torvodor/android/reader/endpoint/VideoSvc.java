/*
 * Builds the VideoSvcApi client through SecuredRestBuilder in one of two modes and keeps the
 * latest one in a static field. Without sign-in it logs in with the normal-client username and
 * client id; with sign-in it uses the trusted-client id and the signed-in flag.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.android.lib.util.DataMaskObfuscator;

public class VideoSvc {

    private static VideoSvcApi videoSvc_;

    public static synchronized VideoSvcApi init(Context context, String oauthEndpoint) {
        // Unlike the signed-in branch, this sets a username, password and client secret in
        // addition to the client id.
        videoSvc_ = (new SecuredRestBuilder()).setContext(context).setLoginEndpoint(oauthEndpoint + "/oauth/token")
                .setUsername("normal-client").setPassword(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setClientId("normal-client").setClientSecret(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setEndpoint(oauthEndpoint).build().create(VideoSvcApi.class);
        return videoSvc_;
    }

    /**
     * A false flag goes to the two-argument init, so both overloads write the same cached field;
     * true builds the signed-in client instead.
     */
    public static synchronized VideoSvcApi init(Context context, String oauthEndpoint, boolean isSignedIn) {
        if(!isSignedIn) {
            return init(context, oauthEndpoint);
        } else {
            videoSvc_ = (new SecuredRestBuilder()).setContext(context).setSignedIn(isSignedIn).setLoginEndpoint(oauthEndpoint + "/oauth/token")
                    .setClientId("trusted-client").setEndpoint(oauthEndpoint).build().create(VideoSvcApi.class);
        }
        return videoSvc_;
    }

}
