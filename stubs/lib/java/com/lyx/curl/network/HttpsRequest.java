package com.lyx.curl.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for com.lyx.curl.network.HttpsRequest (not published): sends one HTTP GET or POST on a
 * worker thread through HttpURLConnection and reports on the main looper: onStart, onResponse
 * (code, headers, body), then onSuccess with the body parsed by Gson into T when the code is 200,
 * or onFailure(code, message), and onFinish last. The address goes through Curl.resolve.
 */
public class HttpsRequest<T> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String mPath;
    private final int mTimeoutSecond;
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private String mBody;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public HttpsRequest(String path) {
        this(path, 15);
    }

    public HttpsRequest(String path, int timeoutSecond) {
        mPath = path;
        mTimeoutSecond = timeoutSecond;
        init();
    }

    protected void init() {
    }

    public HttpsRequest<T> addParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public HttpsRequest<T> addBody(String body) {
        mBody = body;
        return this;
    }

    public void get() {
        send("GET");
    }

    public void post() {
        send("POST");
    }

    public void onStart() {
    }

    public void onResponse(int responseCode, String header, String body) {
    }

    public void onSuccess(T result) {
    }

    public void onFailure(int errCode, String errMessage) {
    }

    public void onFinish() {
    }

    private void send(final String method) {
        onStart();
        final String url = buildUrl();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String header = "";
                String body = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(mTimeoutSecond * 1000);
                    connection.setReadTimeout(mTimeoutSecond * 1000);
                    connection.setRequestMethod(method);
                    if (mBody != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(mBody.getBytes("UTF-8"));
                        out.close();
                    }
                    code = connection.getResponseCode();
                    StringBuilder headers = new StringBuilder();
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() != null) {
                            headers.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                        }
                    }
                    header = headers.toString();
                    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
                    connection.disconnect();
                } catch (Exception e) {
                    error = e.toString();
                }
                final int fCode = code;
                final String fHeader = header;
                final String fBody = body;
                final String fError = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(fCode, fHeader, fBody, fError);
                    }
                });
            }
        });
    }

    private void deliver(int code, String header, String body, String error) {
        if (error != null) {
            onFailure(code, error);
            onFinish();
            return;
        }
        onResponse(code, header, body);
        if (code == 200) {
            T result = null;
            try {
                result = parse(body);
            } catch (JsonSyntaxException e) {
                onFailure(code, e.getMessage());
                onFinish();
                return;
            }
            onSuccess(result);
        } else {
            onFailure(code, body);
        }
        onFinish();
    }

    @SuppressWarnings("unchecked")
    private T parse(String body) {
        Type type = Object.class;
        Type superType = getClass().getGenericSuperclass();
        Class<?> c = getClass();
        while (!(superType instanceof ParameterizedType) && c.getSuperclass() != null) {
            c = c.getSuperclass();
            superType = c.getGenericSuperclass();
        }
        if (superType instanceof ParameterizedType) {
            type = ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        if (body == null || body.isEmpty() || !(type instanceof Class || type instanceof ParameterizedType)) {
            return null;
        }
        return (T) new Gson().fromJson(body, type);
    }

    private String buildUrl() {
        StringBuilder url = new StringBuilder(Curl.getInstance().resolve(mPath));
        if (!mParams.isEmpty()) {
            url.append(url.indexOf("?") < 0 ? "?" : "&");
            boolean first = true;
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (!first) url.append("&");
                first = false;
                try {
                    url.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                } catch (Exception e) {
                    url.append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
        }
        return url.toString();
    }
}
