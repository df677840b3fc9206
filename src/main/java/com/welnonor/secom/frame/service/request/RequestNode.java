/*
 * Pairs a sent request with its numeric id, so that the response carrying that id can be matched
 * back to this request.
 */
package com.welnonor.secom.frame.service.request;

/**
 * 一个已发送、等待响应的请求，以 ThingsSDK.request 返回的编号与响应对应
 */
public class RequestNode {
    private Request requestCallback;
    private int requestId;

    public RequestNode(Request request, int requestId) {
        this.requestCallback = request;
        this.requestId = requestId;
    }

    public Request getRequestCallback() {
        return requestCallback;
    }

    public int getRequestId() {
        return requestId;
    }
}
