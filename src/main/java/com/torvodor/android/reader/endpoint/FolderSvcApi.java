/*
 * Declares the Retrofit calls for a user's folders. List, create, update and delete share one path
 * and are told apart by HTTP method. Three extra GET subpaths check whether a folder name exists
 * and whether a folder holds bookmarks or videos. The existence and child checks send no deviceId.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.reader.model.Folder;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface FolderSvcApi {
    final static String API_VERSION = "v1";
    final static String FOLDER_SVC_PATH = "/" + API_VERSION + "/folders";
    final static String FOLDER_EXIST_PATH = FOLDER_SVC_PATH + "/exists";
    final static String FOLDER_HAS_CHILDREN_BOOKMARK_PATH = FOLDER_SVC_PATH + "/hasChildrenBookmarks";
    final static String FOLDER_HAS_CHILDREN_VIDEO_PATH = FOLDER_SVC_PATH + "/hasChildrenVideos";


    /**
     * groupId and parentId are boxed types, so passing null drops them from the query. This lets a
     * caller list without a group or parent filter.
     */
    @GET(FOLDER_SVC_PATH)
    Call<List<Folder>> getFolderList(@Query("userId") Long userId,
                                     @Query("deviceId") String deviceId,
                                     @Query("groupId") Integer groupId,
                                     @Query("parentId") Long parentId);

    /**
     * Unlike updateFolder, this call's response body is parsed as a Long rather than a String.
     */
    @POST(FOLDER_SVC_PATH)
    Call<Long> insertFolder(@Query("userId") Long userId,
                            @Query("deviceId") String deviceId,
                            @Body Folder folder);

    @PUT(FOLDER_SVC_PATH)
    Call<String> updateFolder(@Query("userId") Long userId,
                              @Query("deviceId") String deviceId,
                              @Body Folder folder);

    @DELETE(FOLDER_SVC_PATH)
    Call<String> deleteFolder(@Query("userId") Long userId,
                              @Query("deviceId") String deviceId,
                              @Query("folderId") Long id);


    /**
     * Checks a folder name under parentId and returns a Long rather than a boolean.
     */
    @GET(FOLDER_EXIST_PATH)
    Call<Long> existsFolder(@Query("userId") Long userId,
                           @Query("parentId") Long parentId,
                           @Query("name") String name);

    /**
     * The answer comes back as a String, so callers must parse it themselves.
     */
    @GET(FOLDER_HAS_CHILDREN_BOOKMARK_PATH)
    Call<String> hasFolderChildrenBookmarks(@Query("userId") Long userId,
                                            @Query("folderId") Long id);

    /**
     * Same shape as the bookmark check, but it queries the videos subpath.
     */
    @GET(FOLDER_HAS_CHILDREN_VIDEO_PATH)
    Call<String> hasFolderChildrenVideos(@Query("userId") Long userId,
                                            @Query("folderId") Long id);

}
