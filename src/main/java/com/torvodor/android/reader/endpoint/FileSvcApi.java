/*
 * Declares the file upload, delete and download calls. Upload and delete take a type and a
 * filename. Upload and delete return a ResponseResources wrapper, while download streams the raw
 * body.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.lib.model.ResponseResources;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface FileSvcApi {
    final static String API_VERSION = "v1";
    final static String FILE_SVC_PATH = "/" + API_VERSION + "/files";
    final static String FILE_UPLOAD_PATH = FILE_SVC_PATH + "/upload";
    final static String FILE_DOWNLOAD_PATH = FILE_SVC_PATH + "/download";
    final static String FILE_DELETE_PATH = FILE_SVC_PATH + "/delete";



    /**
     * The file part's name embeds a filename clause, so the Content-Disposition header reads
     * name="file"; filename="user_profile_img". Because of this the server sees a file named
     * user_profile_img whatever the filename part says.
     */
    @Multipart
    @POST(FILE_UPLOAD_PATH)
    Call<ResponseResources<String>> upload(@Part("type") String type,
                                       @Part("filename") String filename,
                                       @Part("file\"; filename=\"user_profile_img\" ") RequestBody file);


    @DELETE(FILE_DELETE_PATH)
    Call<ResponseResources<String>> delete(@Query("type") String type,
                                                    @Query("filename") String filename);

    /**
     * ResponseBody hands back the unparsed bytes, and the caller must close it once they are read.
     */
    @GET(FILE_DOWNLOAD_PATH)
    Call<ResponseBody> download(@Query("userId") Long userId,
                                @Query("deviceId") String deviceId,
                                @Query("fileKey") String fileKey);
}
