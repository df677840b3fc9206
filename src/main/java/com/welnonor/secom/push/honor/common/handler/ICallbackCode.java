package com.welnonor.secom.push.honor.common.handler;

/**
 * Base for callbacks that report only an error code and carry no payload.
 */
public interface ICallbackCode {
    /**
     * 业务操作结果回调。
     *
     * @param errorNum 错误码
     */
    public void onResult(int errorNum);
}
