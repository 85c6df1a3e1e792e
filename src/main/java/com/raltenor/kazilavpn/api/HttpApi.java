/*
 * Lazily builds one Retrofit ApiService and caches it; both methods lock the class, so a base URL
 * change and a build can't interleave.
 */
package com.raltenor.kazilavpn.api;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The API client. The base URL defaults to the stub API server on this machine; the system
 * property kazilavpn.api.url or setBaseUrl points it elsewhere.
 */
public class HttpApi {
    private static String baseUrl = System.getProperty("kazilavpn.api.url", "http://127.0.0.1:8765/");
    private static ApiService apiService;

    public static synchronized void setBaseUrl(String url) {
        baseUrl = url;
        // Dropping the cache makes the next getApiService build for the new URL, while services
        // already handed out keep the old one; Retrofit requires the URL to end with '/'.
        apiService = null;
    }

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }
}
