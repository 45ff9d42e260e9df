/*
 * Retrofit endpoint that posts an ApcQuery as JSON with the API key header and parses the reply as
 * an ApcQuery.
 */
package com.brarilia.mavapi.apc.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApcService
{
    @Headers("Content-Type: application/json")
    @POST("/files/v1/query")
    Call<ApcQuery> query(@Header("X-BRARILIA-APIKEY") String authToken, @Body ApcQuery query);
}
