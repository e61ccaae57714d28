/*
 * Builds and holds the OkHttp client, the Retrofit instance and the RestService proxy for one base
 * URL. The constructor only prepares Gson. init must run before getService, because it creates the
 * HTTP client, then Retrofit on that client, then the service from Retrofit, each step needing the
 * previous one. getService rebuilds Retrofit whenever BASE_URL no longer matches CURR_URL.
 */
package com.syvitia.android.core.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    private String BASE_URL = "http://api.community.host.example:";
    private String CURR_URL = BASE_URL;

    protected OkHttpClient httpClient;
    protected Retrofit retrofit;
    protected Gson gson;
    protected RestService service;

    public RestClient() {
        configureGson();
    }

    public void init(String baseUrl) {
        // A null or empty argument keeps the default URL but still builds the client, Retrofit and
        // service.
        if (baseUrl != null && !baseUrl.isEmpty()) {
            String[] temp = baseUrl.split(":");
            // fall back to the default base url when the port is longer than four characters
            if (temp.length > 2 && temp[2].split("/")[0].length() > 4) {
                baseUrl = BASE_URL;
            }
            this.BASE_URL = baseUrl;
            this.CURR_URL = baseUrl;
        }

        configureOkHttp();
        configureRetrofit();
        configureService();
    }

    public RestService getService() {
        if (!BASE_URL.equals(CURR_URL)) {
            // newBuilder keeps the Gson converter and Rx call adapter and changes only the base
            // URL and client. CURR_URL is then synced, so the rebuild happens once per change.
            retrofit = retrofit.newBuilder()
                    .baseUrl(BASE_URL)
                    .client(httpClient)
                    .build();
            service = retrofit.create(RestService.class);
            CURR_URL = BASE_URL;
        }
        return service;
    }

    private void configureGson() {
        gson = new GsonBuilder()
                .create();
    }

    private void configureRetrofit() {
        configureRetrofit(BASE_URL);
    }

    private void configureRetrofit(String url) {
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build();
    }

    public OkHttpClient configureOkHttp() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BASIC logs each request and response line with status and timing, but no headers or
        // bodies.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        return httpClient;
    }

    private void configureService() {
        this.service = this.retrofit.create(RestService.class);
    }

    public String getCURR_URL() {
        return CURR_URL;
    }
}
