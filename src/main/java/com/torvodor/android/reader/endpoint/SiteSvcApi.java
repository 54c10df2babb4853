/*
 * Declares the site calls: a paged list, a lookup by id and a paged list by category. The listing
 * calls filter by country and language.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.reader.model.Site;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SiteSvcApi {
    final static String API_VERSION = "v1";
    final static String SITE_SVC_PATH = "/" + API_VERSION + "/sites";
    final static String SITE_FIND_BY_CATEGORY_PATH = SITE_SVC_PATH + "/findByCategoryId";
    /**
     * {siteId} is filled from getSite's argument; for example, 42 gives /v1/sites/42.
     */
    final static String SITE_FIND_BY_SITE_ID_PATH = SITE_SVC_PATH + "/{siteId}";

    /**
     * limit and offset are Integer here, so passing null leaves them out of the query.
     * ChannelSvcApi, by contrast, always sends them as int.
     */
    @GET(SITE_SVC_PATH)
    Call<List<Site>> getSiteList(@Query("userId") Long userId,
                                 @Query("deviceId") String deviceId,
                                 @Query("country") String country,
                                 @Query("language") String language,
                                 @Query("limit") Integer limit,
                                 @Query("offset") Integer offset);

    /**
     * Only the site id is sent, with no userId or deviceId.
     */
    @GET(SITE_FIND_BY_SITE_ID_PATH)
    Call<Site> getSite(@Path("siteId") Long siteId);

    /**
     * categoryId is a primitive long, so it is always sent, while a null limit or offset is
     * dropped.
     */
    @GET(SITE_FIND_BY_CATEGORY_PATH)
    Call<List<Site>> findByCategoryId(@Query("userId") Long userId,
                                 @Query("deviceId") String deviceId,
                                 @Query("country") String country,
                                 @Query("language") String language,
                                 @Query("categoryId") long categoryId,
                                 @Query("limit") Integer limit,
                                 @Query("offset") Integer offset);

}
