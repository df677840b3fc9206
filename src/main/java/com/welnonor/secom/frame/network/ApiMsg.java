/*
 * Immutable error code and message pair; toString renders code 404 with message "x" as "[404] x".
 */
package com.welnonor.secom.frame.network;

/**
 * 说明：接口返回的错误码和错误信息
 */
public class ApiMsg {
    private int code;
    private String message;

    public ApiMsg(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + message;
    }
}
