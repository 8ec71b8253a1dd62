/* Stand-in for Fast Android Networking's com.androidnetworking.interfaces.OkHttpResponseAndBitmapRequestListener. */
package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseAndBitmapRequestListener {
    void onResponse(Response okHttpResponse, Bitmap response);

    void onError(ANError anError);
}
