/*
 * Request address constants; GET_USER_PROFILE and GET_SERVER_INFO are the command paths that
 * ThingsAgent.onFlowedEnd sends.
 */
package com.welnonor.secom.frame.service.constant;

/**
 * 网络请求地址定义类
 */
public class Api {
    // 账号域接口
    public static final String DOMAIN_QUERY = "https://api.vendor.example/opid2host";

    // Things 请求接口
    public static final String GET_USER_PROFILE = "/sys/get-profile";
    public static final String GET_SERVER_INFO = "/get_server_info";

}
