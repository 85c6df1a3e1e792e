/*
 * Retrofit interface whose methods each become one HTTP call relative to HttpApi's base URL. POST
 * methods send their @Field arguments as a form body, and every answer arrives wrapped in
 * ApiResponse.
 */
package com.raltenor.kazilavpn.api;

import com.raltenor.kazilavpn.AppData;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiService {
    /**
     * Each Observable is cold: the request is sent on subscribe, again for each subscriber, and it
     * emits the parsed body once, or an error for a failed HTTP status or network.
     */
    @GET("servers")
    Observable<ApiResponse<List<AppData.Server>>> getServers();

    @FormUrlEncoded
    @POST("login")
    Observable<ApiResponse<ApiResponse.Account>> login(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("device")
    Observable<ApiResponse<Object>> updateDevice(@Field("device_id") String deviceId, @Field("platform") String platform,
                                                 @Field("version") String version, @Field("user_id") int userId,
                                                 @Field("premium") int premium, @Field("trial") int trial);

    @FormUrlEncoded
    @POST("register")
    Observable<ApiResponse<Object>> register(@Field("first_name") String firstName, @Field("last_name") String lastName,
                                             @Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("ticket")
    Observable<ApiResponse<Object>> sendTicket(@Field("department") int department, @Field("user_id") int userId,
                                               @Field("subject") String subject, @Field("message") String message);

    @FormUrlEncoded
    @POST("credential")
    Observable<ApiResponse<ApiResponse.Credential>> serverCredential(@Field("email") String email, @Field("password") String password);
}
