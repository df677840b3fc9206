package com.welnonor.secom.push.honor.common.handler;

/**
 * Does not extend ICallbackCode, so implementers get onConnect rather than onResult.
 */
public interface ConnectHandler {
    /**
     * 描述：连接结果回调
     * @param errorNum 错误码
     */
    void onConnect(int errorNum);
}
