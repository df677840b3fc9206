package com.welnonor.secom.frame.service.constant;

/**
 * 关键字定义类
 */
public interface Keys {
    /**
     * 中心名
     */
    String centerName = "centerName";

    /**
     * 未读消息计数
     */
    String unreadMessageCount = "unreadMessageCount";

    /**
     * 缩略图
     */
    String thumbnail = "thumbnail";

}
