/*
 * Builds a Retrofit instance for a given base URL and creates the ApiService interface from it.
 * Each call builds a fresh OkHttp client with 100-second read, connect and write timeouts. Each
 * call also overwrites the static retrofit field, which therefore holds the most recently built
 * instance.
 */
package maha;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    public static Retrofit retrofit;

    /**
     * Builds new clients on every call, so callers wanting reuse must keep the returned service.
     */
    public static ApiService createService(String baseUrl) {
        return createRetrofit(baseUrl).create(ApiService.class);
    }

    public static Retrofit createRetrofit(String baseUrl) {
        //Definimos Retrofit
        OkHttpClient okHttpClient =
                new OkHttpClient.Builder()
                        .readTimeout(100, TimeUnit.SECONDS)
                        .connectTimeout(100, TimeUnit.SECONDS)
                        .writeTimeout(100, TimeUnit.SECONDS)
                        .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        return retrofit;
    }
}
