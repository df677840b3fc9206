package com.welnonor.secom.entity.suggest;

import java.io.Serializable;

/**
 * 反馈的一条回复: who wrote it (user, userid), when (UTC time) and what.
 */
public class Post implements Serializable {
    private String user;
    private String userid;
    private String time;
    private String content;

    public String getUser() {
        return user;
    }

    public String getUserid() {
        return userid;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
