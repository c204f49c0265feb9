/*
 * Holds one lazily built Retrofit for the issuing server, with Gson converting bodies. The base
 * URL comes from a JVM system property, which must be set before the first getInstance call.
 */
package com.hm.etcapply.Api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the issuing server. Its base URL is the setting BASE_URL_SETTING, a system
 * property, e.g. -Detcapply.api.baseUrl=http://127.0.0.1:8080/ (ending in "/").
 */
public class ApiUtil {
    public static final String BASE_URL_SETTING = "etcapply.api.baseUrl";

    private static ApiUtil instance;

    private final Retrofit retrofit;

    private ApiUtil() {
        // The property is read only here, so later changes do not reach the cached instance.
        String baseUrl = System.getProperty(BASE_URL_SETTING);
        if (baseUrl == null) {
            throw new IllegalStateException("the issuing server is not set: " + BASE_URL_SETTING);
        }
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Synchronized so that racing first callers build a single instance; if construction throws,
     * instance stays null and the next call tries again.
     */
    public static synchronized ApiUtil getInstance() {
        if (instance == null) {
            instance = new ApiUtil();
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
