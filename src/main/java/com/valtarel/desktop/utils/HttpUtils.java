/*
 * Sends blocking HTTP GET and POST requests through one shared OkHttpClient and returns the
 * response body as a string. post sends a map as a form, postJson sends a map serialized to JSON
 * by fastjson, and get adds optional headers. The retry variants repeat post or get up to five
 * times. get returns a body only for a successful status, while both POST methods return the body
 * of any response.
 */
package com.valtarel.desktop.utils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public class HttpUtils {

    /**
     * One client is shared by all calls, so its 5-second connect, read and write timeouts apply to
     * every request.
     */
    static OkHttpClient httpClient;

    static {
        httpClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS).build();
    }

    public static String postWithRetry(String url, Map<String, String> body) throws IOException {
        int retry = 0;
        // retry is tested as 0 through 4 before each increment, which gives five attempts with no
        // pause between them; any exception, a timeout included, starts the next attempt.
        while (retry++ < 5) {
            try {
                return post(url, body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        throw new IOException("error download after retry 5 times.");
    }

    public static String post(String url, Map<String, String> body) throws IOException {
        Request.Builder req = new Request.Builder().url(url);

        FormBody.Builder formBody = new FormBody.Builder();
        // A null map sends an empty form body.
        if (body != null) {
            for (String key : body.keySet()) {
                formBody.add(key, body.get(key));
            }
        }
        return httpClient.newCall(req
                .post(formBody.build())
                .build()).execute().body().string();
    }

    public static String postJson(String url, final Map<String, String> body, Map<String, String> headers) throws IOException {
        Request.Builder req = new Request.Builder().url(url);
        RequestBody requestBody = new RequestBody() {

            @Override
            public MediaType contentType() {
                return MediaType.parse("application/json");
            }

            @Override
            public void writeTo(BufferedSink sink)
                    throws IOException {
                // The map is serialized again each time OkHttp writes the body.
                sink.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
                sink.flush();
            }
        };
        if (headers != null) {
            for (String key : headers.keySet()) {
                // addHeader keeps earlier values of the same name instead of replacing them.
                req.addHeader(key, headers.get(key));
            }
        }
        return httpClient.newCall(req.post(requestBody).build()).execute().body().string();
    }

    public static String getWithRetry(String url, Map<String, String> headers)
            throws IOException {
        int retry = 0;
        while (retry++ < 5) {
            try {
                return get(url, headers);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        throw new IOException("error download after retry 5 times.");
    }

    public static String get(String url) throws IOException {
        return get(url, null);
    }

    public static String get(String url, Map<String, String> headers) throws IOException {
        Request.Builder req = new Request.Builder().url(url);
        if (headers != null) {
            for (String key : headers.keySet()) {
                req.addHeader(key, headers.get(key));
            }
        }
        Response response = httpClient.newCall(req.build()).execute();
        try {
            // A non-2xx status skips the return and ends in the IOException below, which
            // getWithRetry then retries; the finally block closes the response on both paths.
            if (response.isSuccessful()) {
                return response.body().string();
            }
        } finally {
            response.close();
        }
        throw new IOException("error");
    }
}
