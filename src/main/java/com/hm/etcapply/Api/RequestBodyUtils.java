/*
 * Turns maps into JSON request bodies for the issuing server, using one shared Gson in a lazily
 * created singleton.
 */
package com.hm.etcapply.Api;

import com.google.gson.Gson;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestBodyUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static RequestBodyUtils instance;

    private final Gson gson = new Gson();

    public static synchronized RequestBodyUtils getInstance() {
        if (instance == null) {
            instance = new RequestBodyUtils();
        }
        return instance;
    }

    /**
     * The map as a JSON request body; null values are left out.
     */
    public RequestBody getTypeToBody(Map map) {
        // Gson picks each value's form from its runtime type; a null map gives the body null.
        return RequestBody.create(JSON, gson.toJson(map));
    }
}
