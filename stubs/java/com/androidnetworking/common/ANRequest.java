/*
 * Stand-in for Fast Android Networking's com.androidnetworking.common.ANRequest: a GET run by OkHttp
 * on a background thread, its answer handed to the listener on the main thread.
 */
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndBitmapRequestListener;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final String url;
    private final Bitmap.Config bitmapConfig;

    private ANRequest(GetRequestBuilder builder) {
        url = builder.url;
        bitmapConfig = builder.bitmapConfig;
    }

    /**
     * This stub's builder takes only the URL and a bitmap config, unlike the library's
     * GetRequestBuilder, which also accepts headers, query parameters, a tag and a priority. As a
     * result, requests made here cannot be tagged or cancelled.
     */
    public static class GetRequestBuilder {
        private final String url;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setBitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    private interface Body<T> {
        T parse(Response response) throws Exception;
    }

    private <T> T run(Response[] holder, Body<T> body) throws ANError {
        Response response;
        try {
            response = AndroidNetworking.getClient().newCall(new Request.Builder().url(url).build()).execute();
        } catch (Exception e) {
            throw new ANError(0, e.toString());
        }
        holder[0] = response;
        try {
            if (!response.isSuccessful()) {
                throw new ANError(response.code(), response.body() == null ? "" : response.body().string());
            }
            return body.parse(response);
        } catch (ANError e) {
            throw e;
        } catch (Exception e) {
            throw new ANError(0, e.toString());
        } finally {
            response.close();
        }
    }

    private static final Body<JSONObject> JSON = response -> new JSONObject(response.body().string());

    public ANResponse executeForJSONObject() {
        try {
            return new ANResponse(run(new Response[1], JSON), null);
        } catch (ANError e) {
            return new ANResponse(null, e);
        }
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                final JSONObject json = run(new Response[1], JSON);
                main.post(() -> listener.onResponse(json));
            } catch (final ANError e) {
                main.post(() -> listener.onError(e));
            }
        });
    }

    public void getAsOkHttpResponseAndBitmap(final OkHttpResponseAndBitmapRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final Response[] holder = new Response[1];
            try {
                final Bitmap bitmap = run(holder, response -> {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = bitmapConfig;
                    byte[] bytes = response.body().bytes();
                    Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (decoded == null) {
                        throw new ANError(0, "not an image");
                    }
                    return decoded;
                });
                main.post(() -> listener.onResponse(holder[0], bitmap));
            } catch (final ANError e) {
                main.post(() -> listener.onError(e));
            }
        });
    }
}
