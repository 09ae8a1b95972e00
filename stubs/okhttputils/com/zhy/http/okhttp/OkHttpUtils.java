// Stand-in for okhttputils (com.zhy), which no registry serves: only the members the app calls.
// okhttp3 does the GET, and the callback runs on the main looper.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    /**
     * Tests read this public static client directly; okhttputils instead exposes its client
     * through getOkHttpClient() on its singleton.
     */
    public static final OkHttpClient client = new OkHttpClient();
    private String url;

    public static OkHttpUtils get() {
        return new OkHttpUtils();
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public OkHttpUtils url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Returns the same builder here, where okhttputils' build() returns a separate RequestCall
     * that carries execute.
     */
    public OkHttpUtils build() {
        return this;
    }

    public <T> void execute(final Callback<T> callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(() -> callback.onError(call, e, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    T result = callback.parseNetworkResponse(response, 0);
                    post(() -> callback.onResponse(result, 0));
                } catch (Exception e) {
                    post(() -> callback.onError(call, e, 0));
                }
            }
        });
    }
}
