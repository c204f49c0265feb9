/*
 * Declares the issuing server's activation calls for Retrofit. Each method is a POST to a path
 * relative to the base URL that ApiUtil reads, and sends a ready-made RequestBody such as
 * RequestBodyUtils.getTypeToBody builds. The reply comes back as a raw Map, which Gson fills with
 * nested maps, lists, and numbers as Double.
 */
package com.hm.etcapply.Api;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The issuing server's endpoints for OBU and card activation. Each takes a JSON body and answers
 * {"Success": true|false, "Data": {...}, "Message": "..."}.
 */
public interface ApiService {

    @POST("bindCardObu")
    Call<Map> bindCardObu(@Body RequestBody body);

    @POST("writeVehicle")
    Call<Map> writeVehicle(@Body RequestBody body);

    @POST("writeSystem")
    Call<Map> writeSystem(@Body RequestBody body);

    @POST("confirmObu")
    Call<Map> confirmObu(@Body RequestBody body);

    @POST("write0015")
    Call<Map> write0015(@Body RequestBody body);

    @POST("write0016")
    Call<Map> write0016(@Body RequestBody body);

    @POST("confirmCard")
    Call<Map> confirmCard(@Body RequestBody body);

    @POST("queryCardState")
    Call<Map> queryCardState(@Body RequestBody body);

    @POST("carDecrypt")
    Call<Map> carDecrypt(@Body RequestBody body);

    @POST("reActiveObu")
    Call<Map> reActiveObu(@Body RequestBody body);

    @POST("reActiveConfirm")
    Call<Map> reActiveConfirm(@Body RequestBody body);
}
