/*
 * Retrofit interface for the visit-list storage endpoints: list, create, update and delete. Each
 * method returns void and takes a Callback, so the request runs asynchronously and the result or a
 * RetrofitError reaches the callback. Paths are resolved against the RestAdapter's endpoint, and
 * the listed headers are sent with every call.
 */
package ru.elraria.toptriptip.russia.api;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import ru.elraria.toptriptip.russia.data.WantVisitData;

public interface ApiService {

    /**
     * Sends token and app_id as query parameters, for example ?token=t&app_id=3, and returns the
     * stored entries as an array.
     */
    @GET("/1/account/storage/visit-list")
    @Headers({
            "Ios-Bundle-Id: ru.elraria.toptriptip.russia",
            "Accept: application/json",
            "Cookie: PHPSESSID=SESSION_ID_PLACEHOLDER",
            "Content-Type: text/html; charset=utf-8",
            "Connection: close",
            "User-Agent: Paw/2.2.5 (Macintosh; OS X/10.11.2) GCDHTTPRequest"})
    void getVisitList(@Query("token")String token, @Query("app_id") int appId, Callback<ApiResponseGet> wantVisitDataListGetCallback);

    /**
     * The WantVisitData body is serialized by the RestAdapter's converter, and the response
     * carries the single created entry.
     */
    @POST("/1/account/storage/visit-list")
    @Headers({"Content-Type: application/json",
            "Connection: close",
            "User-Agent: Paw/2.2.5 (Macintosh; OS X/10.11.2) GCDHTTPRequest",
            "Cookie: PHPSESSID=SESSION_ID_PLACEHOLDER/json",
            "Ios-Bundle-Id: ru.elraria.toptriptip.russia",
            "Accept: application/json"})
    void postVisitList(@Body WantVisitData wantVisitData, Callback<ApiResponsePost> wantVisitDataPostCallback);

    /**
     * The id fills the {id} segment, so 5 targets /1/account/storage/visit-list/5. The body
     * carries the new values.
     */
    @PUT("/1/account/storage/visit-list/{id}")
    @Headers({
            "Content-Type: application/json",
            "Ios-Bundle-Id: ru.elraria.toptriptip.russia",
            "Accept: application/json",
            "Cookie: PHPSESSID=SESSION_ID_PLACEHOLDER",
            "Connection: close",
            "User-Agent: Paw/2.2.5 (Macintosh; OS X/10.11.2) GCDHTTPRequest"})
    void putVisitList(@Path("id") int visitId, @Body WantVisitData wantVisitData, Callback<ApiResponse> callback);

    /**
     * Unlike put, the token goes in the query string, because this request sends no body.
     */
    @DELETE("/1/account/storage/visit-list/{id}")
    @Headers({
            "Content-Type: application/json",
            "Ios-Bundle-Id: ru.elraria.toptriptip.russia",
            "Accept: application/json",
            "Cookie: PHPSESSID=SESSION_ID_PLACEHOLDER",
            "Connection: close",
            "User-Agent: Paw/2.2.5 (Macintosh; OS X/10.11.2) GCDHTTPRequest"})
    void deleteVisitList(@Path("id") int visitId, @Query("token") String token, Callback<ApiResponse> callback);
}
