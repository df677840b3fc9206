package com.welnonor.secom.push.honor.common.handler;

/**
 * Like ICallbackCode, but also passes a typed result alongside the error code.
 */
public interface ICallbackResult<R> {
    /**
     * 业务操作结果回调。
     *
     * @param errorNum 错误码
     * @param result 返回结果，具体意义由业务理解，不同的业务有不同的结果空间和意义。
     */
    public void onResult(int errorNum, R result);
}
