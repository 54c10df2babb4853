/*
 * Declares the Retrofit calls for a user's channel subscriptions and sites under /v1/users, each
 * taking userId as a query parameter; UserChannelSvc turns this interface into a working client.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.model.UserChannel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface UserChannelSvcApi {

    String API_VERSION = "v1";

    /**
     * With API_VERSION set to v1 this is /v1/users, and the paths below extend it, e.g.
     * USER_SITES_PATH becomes /v1/users/sites.
     */
    String BASE_SVC_PATH = "/" + API_VERSION + "/users";
    String USER_CHANNELS_PATH = BASE_SVC_PATH + "/channels";
    String USER_CHANNELS_REORDER_PATH = BASE_SVC_PATH + "/channels/reorder";
    String USER_SITES_PATH = BASE_SVC_PATH + "/sites";

    /**
     * Unlike the other four calls, this one sends no deviceId; the subscription itself travels as
     * the UserChannel body.
     */
    @POST(USER_CHANNELS_PATH)
    Call<String> subscribeChannel(@Query("userId") Long userId, @Body UserChannel userChannel);

    @GET(USER_SITES_PATH)
    Call<List<Site>> getSiteChannelList(@Query("userId") Long userId, @Query("deviceId") String deviceId);

    @GET(USER_CHANNELS_PATH)
    Call<List<Channel>> getChannelList(@Query("userId") Long userId, @Query("deviceId") String deviceId, @Query("channelType") String channelType);

    /**
     * The body is the list of channel ids in their new order, applied to the channels of the given
     * channelType.
     */
    @PUT(USER_CHANNELS_REORDER_PATH)
    Call<String> reorderChannels(@Query("userId") Long userId, @Query("deviceId") String deviceId, @Query("channelType") String channelType, @Body List<Long> channelIdOrder);

    /**
     * Uses the same path as subscribe and list; the HTTP method alone selects removal, and the
     * channel is named by the channelId query.
     */
    @DELETE(USER_CHANNELS_PATH)
    Call<String> unsubscribeChannel(@Query("userId") Long userId, @Query("deviceId") String deviceId, @Query("channelId") Long channelId);
}
