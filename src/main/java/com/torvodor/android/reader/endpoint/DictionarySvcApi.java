/*
 * Declares one call that fetches a dictionary word entry by its id. The id goes in the URL path,
 * and the user, device and language pair travel as query parameters.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.reader.model.WordEntry;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DictionarySvcApi {
    final static String API_VERSION = "v1";
    final static String DIC_SVC_PATH = "/" + API_VERSION + "/dics";
    /**
     * The {entryId} placeholder is filled from getWordEntry's entryId; for example, entryId "abc"
     * requests /v1/dics/abc.
     */
    final static String DIC_FIND_BY_ENTRY_ID_PATH = DIC_SVC_PATH + "/{entryId}";

    @GET(DIC_FIND_BY_ENTRY_ID_PATH)
    Call<WordEntry> getWordEntry(@Path("entryId") String entryId,
                                 @Query("userId") Long userId,
                                 @Query("deviceId") String deviceId,
                                 @Query("sourceLang") String sourceLang,
                                 @Query("targetLang") String targetLang);
}
