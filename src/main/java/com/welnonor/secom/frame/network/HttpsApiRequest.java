/*
 * Wraps HttpsRequest so that every response is logged with its status code and body after the
 * parent handles it. A 403 failure clears the stored login cookie preference.
 */
package com.welnonor.secom.frame.network;

import android.util.Log;

import com.welnonor.secom.utils.FileUtils;
import com.lyx.curl.network.HttpsRequest;

/**
 * 说明：https请求包装
 */
public class HttpsApiRequest<T> extends HttpsRequest<T> {
    private static final String TAG = "HttpsApiRequest";

    public HttpsApiRequest(String path) {
        super(path);
    }

    public HttpsApiRequest(String path, int timeoutSecond) {
        // timeoutSecond goes straight to the HttpsRequest constructor.
        super(path, timeoutSecond);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void onResponse(int responseCode, String header, String body) {
        super.onResponse(responseCode, header, body);
        // This runs after the parent callback and logs the full body at debug level.
        Log.d(TAG, "[" + responseCode + "] " + body);
    }

    @Override
    public void onFailure(int errCode, String errMessage) {
        super.onFailure(errCode, errMessage);
        if(403 == errCode) {
            // 认证过期，清除保存的认证信息
            FileUtils.savePref("login_jy_cookie", null);
        }
    }
}
