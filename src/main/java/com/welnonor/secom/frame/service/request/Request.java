/*
 * Base class for one Things request whose hooks callers override, usually in an anonymous
 * subclass, so that the generic argument can be read at run time. send runs onStart and then
 * queues the request with the ThingsAgent singleton. onCallback turns the raw byte arrays into
 * strings and calls the remaining hooks in a fixed order.
 */
package com.welnonor.secom.frame.service.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welnonor.secom.frame.service.agent.ThingsAgent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Things 请求。send() 经 ThingsAgent 交给 ThingsSDK.request(address, cmd, context)：
 * address 为空时发往所登录的中心，否则发往该地址（如设备会话地址 sessions.1.addr）；cmd 为请求路径；
 * context 为请求体。
 * 响应回到 onCallback：先 onResponse，状态 200 时把响应体按 T 解析后调用 onSuccess，
 * 否则（或解析失败）调用 onFailure，最后 onFinish。
 *
 * @param <T> 响应体解析成的类型
 */
public class Request<T> {
    private static final String TAG = "Request";

    /** 成功的状态码 **/
    public static final int STATUS_OK = 200;

    private String address;
    private String cmd;
    private String context;

    /**
     * 发往所登录中心的请求
     *
     * @param cmd 请求路径，如 "/sys/get-profile"
     */
    public Request(String cmd) {
        this("", cmd);
    }

    /**
     * 发往指定地址的请求
     *
     * @param address 目标地址，如设备的会话地址
     * @param cmd     请求路径
     */
    public Request(String address, String cmd) {
        // A null address is stored as empty, which selects the logged-in center, so getAddress
        // never returns null.
        this.address = address == null ? "" : address;
        this.cmd = cmd;
        this.context = "";
    }

    public String getAddress() {
        return address;
    }

    public String getCmd() {
        return cmd;
    }

    public String getContext() {
        return context;
    }

    /**
     * 发送请求
     */
    public void send() {
        onStart();
        ThingsAgent.getInstance().addRequest(this);
    }

    /**
     * 请求响应
     *
     * @param status 状态码
     * @param data   响应体
     * @param error  状态说明
     */
    public void onCallback(int status, byte[] data, byte[] error) {
        String body = decode(data);
        String message = decode(error);
        onResponse(status, body, message);
        if (status == STATUS_OK) {
            T result;
            try {
                result = parse(body);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, cmd + " 响应数据格式有误：" + body);
                onFailure(status, e.getMessage());
                onFinish();
                return;
            }
            // An empty body reaches onSuccess as null.
            onSuccess(result);
        } else {
            onFailure(status, message);
        }
        onFinish();
    }

    public void onStart() {
    }

    public void onResponse(int code, String response, String message) {
    }

    public void onSuccess(T result) {
    }

    public void onFailure(int code, String result) {
        // A subclass that overrides onFailure without calling super loses this log line.
        Log.w(TAG, cmd + " onFailure: " + code + " " + result);
    }

    public void onFinish() {
    }

    @SuppressWarnings("unchecked")
    private T parse(String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        // Only a direct subclass that fixes T, such as new Request<UserProfile>(cmd) {}, has a
        // ParameterizedType superclass. A plain new Request<UserProfile>(cmd) has Object as its
        // superclass, so Gson parses into its generic maps, lists, strings and doubles.
        Type type = Object.class;
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            type = ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        return (T) new Gson().fromJson(body, type);
    }

    private static String decode(byte[] bytes) {
        // Null arrays become empty strings, so onResponse, onFailure and parse never receive null.
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            return new String(bytes);
        }
    }
}
