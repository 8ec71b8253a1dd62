/*
 * Stand-in for Fast Android Networking's com.androidnetworking.AndroidNetworking (no registry serves it).
 * Only the members this app calls; the HTTP work is done by OkHttp. Requests to the app's hosts
 * (names under the reserved .example domain) go to the base URL in the system property
 * "stubs.backend" when it is set, e.g. http://127.0.0.1:8123 (the backend stand-in).
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AndroidNetworking {
    private static OkHttpClient client;

    public static void initialize(Context context) {
        initialize(context, new OkHttpClient());
    }

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(redirect(chain.request()));
            }
        }).build();
    }

    static Request redirect(Request request) {
        String backend = System.getProperty("stubs.backend");
        HttpUrl url = request.url();
        if (backend == null || !url.host().endsWith(".example")) {
            return request;
        }
        HttpUrl base = HttpUrl.parse(backend);
        return request.newBuilder().url(url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            initialize(null);
        }
        return client;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
