/*
 * Declares Retrofit calls for a user's vocabulary: listing and searching entries for a source and
 * target language pair, reading the list size, and inserting, updating, starring, bulk uploading
 * and bulk deleting entries. All paths sit under /v1/users/vocabulary, and every call except
 * getVocabularySize sends both userId and deviceId as query parameters.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.lib.model.ResponseResources;
import com.torvodor.android.reader.model.LanguagePair;
import com.torvodor.android.reader.model.Vocabulary;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface VocabularySvcApi {

    String API_VERSION = "v1";

    String VOCABULARY_SVC_PATH = "/" + API_VERSION + "/users/vocabulary";
    String VOCABULARY_SIZE_PATH = "/" + API_VERSION + "/users/vocabulary/size";
    String VOCABULARY_SEARCH_PATH = "/" + API_VERSION + "/users/vocabulary/search";
    String VOCABULARY_LANG_PAIRS_PATH = "/" + API_VERSION + "/users/vocabulary/languagePairs";
    String VOCABULARY_UPLOAD_PATH = "/" + API_VERSION + "/users/vocabulary/upload";
    String VOCABULARY_DELETE_PATH = "/" + API_VERSION + "/users/vocabulary/delete";
    String VOCABULARY_FIND_BY_URL_PATH = "/" + API_VERSION + "/users/vocabulary/findBySourceContentUrl";
    String VOCABULARY_STARRED_PATH = "/" + API_VERSION + "/users/vocabulary/starred";

    String RESPONSE_CODE_DUPLICATED_WORD = "duplicatedWord";
    String RESPONSE_CODE_EXCEED_MAX_SIZE = "exceedMaxSize";
    String RESPONSE_CODE_ALMOST_FULL_SIZE = "almostFullSize";

    /**
     * Returns LanguagePair objects, while the list and search calls below take the pair as two
     * separate strings, sourceLanguage and targetLanguage.
     */
    @GET(VOCABULARY_LANG_PAIRS_PATH)
    Call<List<LanguagePair>> getLanguagePairs(@Query("userId") Long userId, @Query("deviceId") String deviceId);

    /**
     * Paged by limit and offset, e.g. limit=50&offset=0; if either language string is null,
     * Retrofit drops that query parameter.
     */
    @GET(VOCABULARY_SVC_PATH)
    Call<List<Vocabulary>> getVocabularyEntryList(@Query("userId") Long userId,
                                                  @Query("deviceId") String deviceId,
                                                  @Query("sourceLanguage") String sourceLanguage,
                                                  @Query("targetLanguage") String targetLanguage,
                                                  @Query("limit") int limit,
                                                  @Query("offset") int offset);

    /**
     * Takes the same filters and paging as getVocabularyEntryList, plus the query text and a
     * searchOption string; Retrofit URL-encodes the query, so spaces and non-ASCII words are sent
     * encoded.
     */
    @GET(VOCABULARY_SEARCH_PATH)
    Call<List<Vocabulary>> search(@Query("userId") Long userId,
                                  @Query("deviceId") String deviceId,
                                  @Query("sourceLanguage") String sourceLanguage,
                                  @Query("targetLanguage") String targetLanguage,
                                  @Query("query") String query,
                                  @Query("searchOption") String searchOption,
                                  @Query("limit") int limit,
                                  @Query("offset") int offset);

    /**
     * The only call here that sends no deviceId; the response body is read as a single Integer.
     */
    @GET(VOCABULARY_SIZE_PATH)
    Call<Integer> getVocabularySize(@Query("userId") Long userId);

    /**
     * Unlike update and the bulk calls, which return a bare String, insert returns a
     * ResponseResources wrapping a map from String to Object.
     */
    @POST(VOCABULARY_SVC_PATH)
    Call<ResponseResources<Map<String, Object>>> insertVocabularyEntry(@Query("userId") Long userId,
                                                                       @Query("deviceId") String deviceId,
                                                                       @Body Vocabulary vocabulary);

    /**
     * Shares VOCABULARY_SVC_PATH with list and insert; PUT selects update, and the whole
     * Vocabulary is sent as the body.
     */
    @PUT(VOCABULARY_SVC_PATH)
    Call<String> updateVocabularyEntry(@Query("userId") Long userId,
                                       @Query("deviceId") String deviceId,
                                       @Body Vocabulary vocabulary);

    /**
     * Changes just the starred flag of the one entry named by entryId; both values travel in the
     * query and there is no body.
     */
    @PUT(VOCABULARY_STARRED_PATH)
    Call<String> updateVocabularyEntryStarred(@Query("userId") Long userId,
                                              @Query("deviceId") String deviceId,
                                              @Query("entryId") Long entryId,
                                              @Query("starred") boolean starred);

    /**
     * The only call that also sends username; the whole list goes in a single request body.
     */
    @POST(VOCABULARY_UPLOAD_PATH)
    Call<String> uploadVocabularyEntries(@Query("userId") Long userId,
                                         @Query("username") String username,
                                         @Query("deviceId") String deviceId,
                                         @Body List<Vocabulary> vocabularyList);

    @POST(VOCABULARY_DELETE_PATH)
    Call<String> deleteVocabularyEntries(@Query("userId") Long userId,
                                         @Query("deviceId") String deviceId,
                                         @Body List<Long> vocabularyIdList);

    /**
     * The Java parameter sourceContentUrl is sent under the query name url and URL-encoded by
     * Retrofit.
     */
    @GET(VOCABULARY_FIND_BY_URL_PATH)
    Call<List<Vocabulary>> findBySourceContentUrl(@Query("userId") Long userId,
                                                  @Query("deviceId") String deviceId,
                                                  @Query("url") String sourceContentUrl);

}
