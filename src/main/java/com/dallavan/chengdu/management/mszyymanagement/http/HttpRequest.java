/*
 * Runs GET requests through okhttputils via one shared instance and hands the response text or the
 * exception to the listener with the caller's event tag, so one listener can tell several requests
 * apart.
 */
package com.dallavan.chengdu.management.mszyymanagement.http;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class HttpRequest {
    private static final HttpRequest instance = new HttpRequest();

    public static HttpRequest getInstance() {
        return instance;
    }

    public void get(final OnRequestListener listener, final RequestEvents event, String url) {
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                listener.fail(event, e);
            }

            @Override
            public void onResponse(String response, int id) {
                listener.success(event, response);
            }
        });
    }
}
