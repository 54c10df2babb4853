/*
 * Declares the Retrofit calls for a user's purchases. There are lookups by one order id, by
 * several order ids and by SKU list, plus the full history and a single save-or-update call. Every
 * call sends userId and deviceId.
 */
package com.torvodor.android.reader.endpoint;

import com.torvodor.android.reader.model.UserPurchase;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PurchaseSvcApi {
    final static String API_VERSION = "v1";
    final static String PURCHASE_SVC_PATH = "/" + API_VERSION + "/users/purchases";
    final static String PURCHASE_BY_ORDER_ID_PATH = PURCHASE_SVC_PATH + "/findByOrderId";
    final static String PURCHASE_BY_ORDER_IDS_PATH = PURCHASE_SVC_PATH + "/findByOrderIds";
    final static String AVAILABLE_PURCHASE_BY_SKUS_PATH = PURCHASE_SVC_PATH + "/findAvailableListBySkus";

    @GET(PURCHASE_BY_ORDER_ID_PATH)
    Call<UserPurchase> findPurchaseByOrderId(@Query("userId") Long userId,
                                                          @Query("deviceId") String deviceId,
                                                          @Query("orderId") String orderId);
    /**
     * Retrofit repeats a List query parameter once per element; for example, ids a and b become
     * orderIdList=a&orderIdList=b.
     */
    @GET(PURCHASE_BY_ORDER_IDS_PATH)
    Call<List<UserPurchase>> findPurchaseListByOrderIds(@Query("userId") Long userId,
                                                          @Query("deviceId") String deviceId,
                                                          @Query("orderIdList") List<String> orderIdList);

    /**
     * skuList is expanded the same way, with one skuList parameter per SKU.
     */
    @GET(AVAILABLE_PURCHASE_BY_SKUS_PATH)
    Call<List<UserPurchase>> findAvailablePurchaseListBySkus(@Query("userId") Long userId,
                                                             @Query("deviceId") String deviceId,
                                                             @Query("skuList") List<String> skuList);

    @GET(PURCHASE_SVC_PATH)
    Call<List<UserPurchase>> getPurchaseHistory(@Query("userId") Long userId,
                                     @Query("deviceId") String deviceId);

    /**
     * One POST both creates and updates a purchase, so there is no separate PUT.
     */
    @POST(PURCHASE_SVC_PATH)
    Call<String> saveOrUpdatePurchase(@Query("userId") Long userId,
                               @Query("deviceId") String deviceId,
                               @Body UserPurchase purchase);

}
