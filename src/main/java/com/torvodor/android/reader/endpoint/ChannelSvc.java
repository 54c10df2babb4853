/*
 * Builds the Retrofit client for the channel endpoints and stores it in a static field. Both init
 * overloads parse responses through the ChannelsResource HAL type. They differ only in how the
 * client authenticates: with a fixed normal-client login, or in signed-in mode with the
 * trusted-client id.
 */
package com.torvodor.android.reader.endpoint;

import android.content.Context;

import com.torvodor.android.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.android.lib.util.DataMaskObfuscator;
import com.torvodor.android.reader.model.ChannelsResource;

public class ChannelSvc {

    private static ChannelSvcApi channelSvc_;

    /**
     * This overload logs in under the fixed normal-client name. It uses one decoded string as both
     * the password and the client secret.
     */
    public static synchronized ChannelSvcApi init(Context context, String endpoint) {
        // setHalResouceType registers ChannelsResource as the response resource type, and both
        // overloads set it.
        channelSvc_ = new SecuredRestBuilder()
                .setContext(context)
                .setLoginEndpoint(endpoint + "/oauth/token")
                .setUsername("normal-client")
                .setPassword(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setClientId("normal-client")
                .setClientSecret(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
                .setEndpoint(endpoint)
                .setHalResouceType(ChannelsResource.class)
                .build()
                .create(ChannelSvcApi.class);

        return channelSvc_;
    }

    public static synchronized ChannelSvcApi init(Context context, String endpoint, boolean signedIn) {
        // When signedIn is false this method delegates to the two-argument init, so both paths
        // always set the same static field.
        if (!signedIn) {
            return init(context, endpoint);
        }

        String loginEndpoint = endpoint + "/oauth/token";
        channelSvc_ =
                new SecuredRestBuilder()
                        .setContext(context)
                        .setSignedIn(signedIn)
                        .setLoginEndpoint(loginEndpoint)
                        .setClientId("trusted-client")
                        .setEndpoint(endpoint)
                        .setHalResouceType(ChannelsResource.class)
                        .build()
                        .create(ChannelSvcApi.class);

        return channelSvc_;
    }
}
