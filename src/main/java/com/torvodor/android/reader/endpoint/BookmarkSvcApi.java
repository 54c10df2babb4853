/*
 * Declares the Retrofit calls for a user's bookmarks. Create, update, list and delete share one
 * versioned path and differ only by HTTP method, while lookup by URL has its own subpath. Every
 * call is scoped by a userId query parameter, and most also send deviceId. The interface does
 * nothing on its own: a client built by BookmarkSvc.init implements it, and each method returns a
 * Call that the caller must execute or enqueue.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.reader.model.Bookmark;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface BookmarkSvcApi {
    final static String API_VERSION = "v1";
    /**
     * Create, update, list and delete all target this single path, so the HTTP method alone
     * selects the operation.
     */
    final static String BOOKMARK_SVC_PATH = "/" + API_VERSION + "/users/bookmarks";
    final static String BOOKMARK_FIND_BY_URL_PATH = "/" + API_VERSION + "/users/bookmarks/findByUrl";

    final static String SEARCH_OPTION_DEFAULT = "default";
    /**
     * These values are meant for the searchOption parameter of getBookmarkList.
     */
    final static String SEARCH_OPTION_NO_FOLDER = "no_fold";

    @POST(BOOKMARK_SVC_PATH)
    Call<String> insertBookmark(@Query("userId") Long userId,
                                @Query("deviceId") String deviceId,
                                @Body Bookmark bookmark);

    @PUT(BOOKMARK_SVC_PATH)
    Call<String> updateBookmark(@Query("userId") Long userId,
                                @Query("deviceId") String deviceId,
                                @Body Bookmark bookmark);

    /**
     * limit and offset are primitives and so are always sent. Retrofit leaves out any null query
     * value, so a null folderId or searchOption is simply absent from the URL.
     */
    @GET(BOOKMARK_SVC_PATH)
    Call<List<Bookmark>> getBookmarkList(@Query("userId") Long userId,
                                         @Query("deviceId") String deviceId,
                                         @Query("folderId") Long folderId,
                                         @Query("searchOption") String searchOption,
                                         @Query("limit") int limit,
                                         @Query("offset") int offset);

    @DELETE(BOOKMARK_SVC_PATH)
    Call<String> deleteBookmark(@Query("userId") Long userId,
                                @Query("deviceId") String deviceId,
                                @Query("bookmarkId") Long id);

    /**
     * Returns a single Bookmark rather than a list. This call sends no deviceId.
     */
    @GET(BOOKMARK_FIND_BY_URL_PATH)
    Call<Bookmark> findBookmarkByUrl(@Query("userId") Long userId,
                                           @Query("url") String url);
}
