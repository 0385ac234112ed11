package com.solredex.phone.rest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Retrofit client of the backend. The backend's address is the system property
 * "solredex.api.url" when set (runs and tests point it at this machine), else BASE_URL.
 */
public class HttpHandler {
    /**
     * Used when the system property is unset. Retrofit requires a base URL with a path to end in
     * '/'.
     */
    private static final String BASE_URL = "https://test1.topup.example/webapi10/app/";
    private static HttpHandler sInstance;
    private String mBaseUrl;
    private IRequest mRequest;

    private HttpHandler() {}

    /**
     * Created lazily; synchronized so that every thread gets the same instance.
     */
    public static synchronized HttpHandler getInstance() {
        if (sInstance == null) {
            sInstance = new HttpHandler();
        }
        return sInstance;
    }

    /** The backend's address, which also serves the payment channels' icons under img/. */
    public static String getBaseUrl() {
        return System.getProperty("solredex.api.url", BASE_URL);
    }

    public synchronized IRequest getRequest() {
        String baseUrl = getBaseUrl();
        // Rebuilt whenever the property changes between calls, so a run can repoint the backend
        // without a new process.
        if (mRequest == null || !baseUrl.equals(mBaseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new HttpLoggingInterceptor()
                            .setLevel(HttpLoggingInterceptor.Level.BODY))
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // The RxJava call adapter makes IRequest methods return Observables, which
            // HttpTransformer consumes.
            mRequest = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(IRequest.class);
            mBaseUrl = baseUrl;
        }
        return mRequest;
    }
}
