package com.welnonor.secom.frame.service.constant;

/**
 * 数据类型
 */
public interface Type {
    /**
     * 设备
     */
    String DEVICE = "device";
    /**
     * 分组
     */
    String GROUP = "group";
    /**
     * 用户
     */
    String USER = "user";

}
