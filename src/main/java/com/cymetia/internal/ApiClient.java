/*
 * Sends JSON POST requests to a configurable base URL, each on a new background thread, optionally
 * with a Bearer token, and unwraps the platform's {code, msg, data} reply. Both outcomes are
 * posted through one main-looper Handler, so Callback methods run on the main thread. baseUrl and
 * token are volatile and are read once when post is called, so changing them later does not affect
 * a request already started. A non-200 status or any exception goes to onFail. A 200 reply goes to
 * onSuccess even when its code is non-zero.
 */
package com.cymetia.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 平台接口客户端：POST JSON 到 baseUrl + path（后台线程），解析 {code, msg, data}，结果回到主线程。
 */
public class ApiClient {

    /**
     * onSuccess receives the reply's code, its msg (empty when absent or null) and its data
     * re-serialized as JSON text; onFail receives the HTTP status, or -1 when an exception was
     * thrown.
     */
    public interface Callback {
        void onSuccess(int code, String msg, String data);

        void onFail(int code, String msg);
    }

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String baseUrl;
    private volatile String token;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** 带上当前 Token 请求 */
    public void post(String path, Map<String, Object> body, Callback callback) {
        post(path, body, true, callback);
    }

    public void post(String path, Map<String, Object> body, boolean withToken, Callback callback) {
        // These are captured on the calling thread, so a later setBaseUrl or setToken does not
        // change this request.
        final String url = baseUrl + path;
        final String json = gson.toJson(body);
        // When withToken is false, no Authorization header is sent even if a token is set.
        final String sentToken = withToken ? token : null;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // An empty token is treated the same as no token.
                if (sentToken != null && !sentToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + sentToken);
                }
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // Any status other than 200, including other 2xx codes, is reported as a failure
                // with the message "HTTP <status>", and the body is not read.
                if (status != HttpURLConnection.HTTP_OK) {
                    deliverFail(callback, status, "HTTP " + status);
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (InputStream is = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1) baos.write(buf, 0, len);
                }
                // A reply that is not a JSON object, or has no "code", throws here and ends in
                // onFail with -1.
                JsonObject reply = gson.fromJson(baos.toString("UTF-8"), JsonObject.class);
                int code = reply.get("code").getAsInt();
                String msg = reply.has("msg") && !reply.get("msg").isJsonNull() ? reply.get("msg").getAsString() : "";
                JsonElement data = reply.get("data");
                // For example, {"code":0,"data":{"a":1}} gives {"a":1}, and a missing or null data
                // gives "{}", so callers can always parse a JSON value.
                String dataText = data == null || data.isJsonNull() ? "{}" : gson.toJson(data);
                if (callback != null) mainHandler.post(() -> callback.onSuccess(code, msg, dataText));
            } catch (Exception e) {
                // The value -1 tells transport and parse failures apart from HTTP status codes.
                deliverFail(callback, -1, "网络请求失败: " + e.getMessage());
            } finally {
                // This also runs after the early return for a non-200 status.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void deliverFail(Callback callback, int code, String msg) {
        if (callback != null) mainHandler.post(() -> callback.onFail(code, msg));
    }
}
