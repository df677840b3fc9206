/*
 * Thin Gson request type: each constructor hands the path, and params where given, on to
 * GsonRequest.
 */
package com.welnonor.secom.frame.network;

import java.util.Map;

/**
 * 说明：服务器端API请求对象
 */
public class ApiRequest<T> extends GsonRequest<T> {
    public ApiRequest(String path) {
        super(path);
    }

    public ApiRequest(String path, boolean isWithTimeout) {
        this(path, null, isWithTimeout);
    }

    public ApiRequest(String path, Map<String, Object> params, boolean isWithTimeout) {
        super(path, params);
    }
}
