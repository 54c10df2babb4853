/*
 * Declares Retrofit calls to list a channel's videos and to list, add and remove a user's own
 * videos, paging the lists by limit and offset. Every call sends userId and deviceId as query
 * parameters.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.reader.model.UserVideo;
import com.torvodor.android.reader.model.Video;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface VideoSvcApi {

    String API_VERSION = "v1";

    String VIDEO_SVC_PATH = "/" + API_VERSION + "/channels";
    /**
     * The leading slash makes these paths start at the server root: /v1/channels/videos and
     * /v1/users/videos.
     */
    String VIDEO_FIND_BY_CHANNEL_PATH = "/" + API_VERSION + "/channels/videos";
    String USER_VIDEO_SVC_PATH = "/" + API_VERSION + "/users/videos";

    String SEARCH_OPTION_DEFAULT = "default";
    String SEARCH_OPTION_NO_FOLDER = "no_fold";

    /**
     * Retrofit turns the primitive arguments into text, e.g. itemMapping true, limit 20 and offset
     * 40 are sent as itemMapping=true&limit=20&offset=40.
     */
    @GET(VIDEO_FIND_BY_CHANNEL_PATH)
    Call<List<Video>> getVideoList(@Query("userId") Long userId,
                                   @Query("deviceId") String deviceId,
                                   @Query("channelId") Long channelId,
                                   @Query("itemMapping") boolean itemMapping,
                                   @Query("limit") int limit,
                                   @Query("offset") int offset);

    /**
     * folderId and searchOption are objects, so passing null makes Retrofit leave that query
     * parameter out of the request.
     */
    @GET(USER_VIDEO_SVC_PATH)
    Call<List<Video>> getUserVideoList(@Query("userId") Long userId,
                                   @Query("deviceId") String deviceId,
                                   @Query("channelType") String channelType,
                                   @Query("folderId") Long folderId,
                                   @Query("searchOption") String searchOption,
                                   @Query("limit") int limit,
                                   @Query("offset") int offset);

    /**
     * Shares USER_VIDEO_SVC_PATH with the list and insert calls; only the HTTP method decides
     * which operation runs, and the video is named by the string videoId.
     */
    @DELETE(USER_VIDEO_SVC_PATH)
    Call<String> deleteUserVideo(@Query("userId") Long userId,
                                 @Query("deviceId") String deviceId,
                                 @Query("videoId") String videoId);

    /**
     * The UserVideo object is serialized as the request body, while the user and device go in the
     * query string.
     */
    @POST(USER_VIDEO_SVC_PATH)
    Call<String> insertUserVideo(@Query("userId") Long userId,
                                 @Query("deviceId") String deviceId,
                                 @Body UserVideo userVideo);

}
