/*
 * Sends one HTTP GET on the MyNoHttp thread pool and hands the outcome back on the main thread
 * through overridable callbacks. get() builds the query string from the params, lets
 * MyNoHttp.resolve rewrite the address, reads status, headers and body on a worker thread, and
 * posts them to deliver. deliver chooses between onSuccess and onFailed, then calls onFinish. The
 * Gson target type is read from the generic superclass, so T must be fixed by a subclass, such as
 * an anonymous new GsonRequest<Foo>(url) {}.
 */
package com.welnonor.secom.frame.network;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.yolanda.nohttp.Headers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 说明：HTTP 请求，响应体以 Gson 解析为 T。
 * 回调顺序：onStart，onResponse（响应头和原始数据），onSuccess（HTTP 200 且解析成功）或 onFailed，最后 onFinish。
 */
public class GsonRequest<T> {
    private static final String TAG = "GsonRequest";
    /**
     * Ten seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10 * 1000;

    private final String mUrl;
    private final Map<String, Object> mParams;
    private final int mRequestId;

    public GsonRequest(String url) {
        this(url, null);
    }

    public GsonRequest(String url, Map<String, Object> params) {
        mUrl = url;
        mParams = params;
        // The id is taken once at construction, so every callback of this request reports the same
        // value.
        mRequestId = MyNoHttp.nextRequestId();
    }

    public void get() {
        // onStart runs synchronously on the calling thread, before any network work.
        onStart(mRequestId);
        // Resolved once here, so the worker and the failure callbacks see the same address.
        final String url = MyNoHttp.resolve(buildUrl());
        MyNoHttp.execute(new Runnable() {
            @Override
            public void run() {
                final long start = System.currentTimeMillis();
                // Stays -1 when the connection fails before any status is read; that case is
                // reported through error instead.
                int code = -1;
                Headers headers = null;
                byte[] data = null;
                Exception error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    code = connection.getResponseCode();
                    headers = new Headers(connection.getHeaderFields());
                    // Statuses of 400 and above carry their body on the error stream, which may be
                    // null, giving an empty body.
                    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    data = in == null ? new byte[0] : read(in);
                } catch (Exception e) {
                    error = e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final int fCode = code;
                final Headers fHeaders = headers;
                final byte[] fData = data;
                final Exception fError = error;
                final long time = System.currentTimeMillis() - start;
                // The result is posted to the main thread, so every callback after onStart runs
                // there.
                MyNoHttp.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(url, fCode, fHeaders, fData, fError, time);
                    }
                });
            }
        });
    }

    private void deliver(String url, int code, Headers headers, byte[] data, Exception error, long time) {
        // On a transport error onResponse and onSuccess are skipped, and onFailed gets a null
        // response.
        if (error != null) {
            onFailed(mRequestId, url, null, error, 0, time);
            onFinish(mRequestId);
            return;
        }
        onResponse(headers, data);
        // Decoded with the platform default charset.
        String body = new String(data);
        // Only 200 counts as success. Example: a 204 reaches onFailed with the exception message
        // "HTTP 204" and the raw body.
        if (code == 200) {
            try {
                // onSuccess receives null when the body is empty.
                onSuccess(parse(body));
            } catch (JsonSyntaxException e) {
                Log.e(TAG, ErrMsg.parseError() + " " + url);
                onFailed(mRequestId, url, body, e, 0, time);
            }
        } else {
            onFailed(mRequestId, url, body, new Exception("HTTP " + code), 0, time);
        }
        onFinish(mRequestId);
    }

    protected void onStart(int requestId) {
    }

    protected void onResponse(Headers responseHeaders, byte[] rawData) {
    }

    protected void onSuccess(T result) {
    }

    /**
     * backoff is always 0 and timestamp is the elapsed milliseconds, or 0 on a transport error.
     */
    protected void onFailed(int requestId, String url, Object response, Exception e, int backoff, long timestamp) {
        Log.e(TAG, "onFailed: " + url + " " + e);
    }

    protected void onFinish(int requestId) {
    }

    /**
     * Climbs superclasses until one's generic superclass has a Class as its first argument. new
     * GsonRequest<Foo>(url) {} yields Foo. A plain new GsonRequest<Foo>(url), or T = List<Foo>,
     * ends with Object, so Gson returns maps and lists instead.
     */
    @SuppressWarnings("unchecked")
    private T parse(String body) {
        Type type = Object.class;
        Class<?> c = getClass();
        Type superType = c.getGenericSuperclass();
        while (!(superType instanceof ParameterizedType
                && ((ParameterizedType) superType).getActualTypeArguments()[0] instanceof Class)
                && c.getSuperclass() != null && c != GsonRequest.class) {
            c = c.getSuperclass();
            superType = c.getGenericSuperclass();
        }
        if (superType instanceof ParameterizedType) {
            type = ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        if (body == null || body.isEmpty()) {
            return null;
        }
        return (T) new Gson().fromJson(body, type);
    }

    private String buildUrl() {
        // Without params the URL is used unchanged.
        if (mParams == null || mParams.isEmpty()) {
            return mUrl;
        }
        StringBuilder url = new StringBuilder(mUrl);
        url.append(mUrl.contains("?") ? "&" : "?");
        boolean first = true;
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            if (!first) {
                url.append("&");
            }
            first = false;
            try {
                url.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            } catch (Exception e) {
                url.append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return url.toString();
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at end of stream; 0 cannot occur with a non-empty buffer.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
