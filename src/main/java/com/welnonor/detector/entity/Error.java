package com.welnonor.detector.entity;

/**
 * Error code plus message. getError gives the PARAMS codes' own text, else the stored message.
 */
public class Error {
    public static final int PARAMS_SERVER_EMPTY = 1011;
    public static final int PARAMS_STREAM_EMPTY = 1012;
    public static final int PARAMS_TOKEN_EMPTY = 1013;
    public static final int PARAMS_WINDOW_EMPTY = 1014;
    /**
     * Same values that socketTimeoutException and connectException use.
     */
    public static final int CONNECTION_TIMEOUT = 601; // 请求超时
    public static final int CONNECTION_REFUSE = 602; // 连接被拒绝

    private int code; // 错误码
    private String error;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Error(){
    }

    public Error(int code) {
        this.code = code;
    }

    public Error(int code, String error) {
        this.code = code;
        this.error = error;
    }

    /**
     * Any code not listed in getError and stored without a message also reads back as this HTTP hint.
     */
    public static Error httpError(int errorCode){
        return new Error(errorCode, "参考HTTP协议错误码");
    }

    /**
     * Only the four PARAMS codes get their own text. Every other code returns the stored message,
     * or the HTTP hint when none was given.
     */
    public String getError() {
        String errorInfo = null;
        switch (code){
            case PARAMS_SERVER_EMPTY: errorInfo = "存储服务器地址为空"; break;
            case PARAMS_STREAM_EMPTY: errorInfo = "流ID为空"; break;
            case PARAMS_TOKEN_EMPTY: errorInfo = "Token为空"; break;
            case PARAMS_WINDOW_EMPTY: errorInfo = "播放的窗口为空"; break;
            default: errorInfo = error != null ? error : "参考HTTP协议错误码"; break;
        }
        return errorInfo;
    }

    public static Error audioRecordException(){
        return new Error(104, "声音采集器出现异常");
    }

    public static Error fileNotFoundException(){
        return new Error(500, "拒绝访问");
    }

    public static Error iOException(){
        return new Error(600, "请求IO异常");
    }

    public static Error socketTimeoutException(){
        return new Error(601, "服务器响应超时");
    }

    public static Error connectException(){
        return new Error(602, "连接被拒绝");
    }

    public static Error noRouteToHostException(){
        return new Error(603, "路由主机不存在");
    }

    public static Error boundaryNotFound() {
        return new Error(701, "未解析到分隔符");
    }

    public static Error bufferOverflowException(){
        return new Error(702, "越界，流数据格式异常！");
    }
}
