/*
 * Declares the single channel listing call. The caller filters by country, language and channel
 * type, and pages with limit and offset. The reply is wrapped in ResponseResources.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.lib.model.ResponseResources;
import com.torvodor.android.reader.model.Channel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ChannelSvcApi {
    final static String API_VERSION = "v1";
    final static String CHANNEL_SVC_PATH = "/" + API_VERSION + "/channels";

    /**
     * Retrofit omits a null userId, deviceId, country, language or channelType from the query. The
     * int limit and offset are always sent.
     */
    @GET(CHANNEL_SVC_PATH)
    Call<ResponseResources<List<Channel>>> getChannelList(@Query("userId") Long userId,
                                                          @Query("deviceId") String deviceId,
                                                          @Query("country") String country,
                                                          @Query("language") String language,
                                                          @Query("channelType") String channelType,
                                                          @Query("limit") int limit,
                                                          @Query("offset") int offset);
}
