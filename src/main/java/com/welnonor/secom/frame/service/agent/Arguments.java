/*
 * Holds the login inputs that callers set (account, password, center ip and port) and the values
 * obtained after login: session, tid, picture port, and the profile fields that parserProfile
 * copies in. clearCache resets only the post-login values. Account, password, ip and port stay
 * set, so a later login can reuse them. role and able are never null: each starts as a fresh
 * object, parserProfile replaces it only with a non-null profile value, and clearCache recreates
 * it.
 */
package com.welnonor.secom.frame.service.agent;

import android.app.Application;

import com.welnonor.secom.frame.service.entity.user.UserProfile;

/**
 * 登录参数与登录后的用户资料：账号、密码、中心地址、会话、本终端的 tid、
 * 角色与权限、视频流服务器地址、图片下载端口
 */
public class Arguments {

    /**
     * 用户权限，来自 /sys/get-profile 的 able
     */
    public static class Able {
        /** 布防 **/
        public boolean ableDefense;
        /** 撤防 **/
        public boolean ableOpen;
        /** 旁路 **/
        public boolean ableBypass;
        /** 视频 **/
        public boolean ableVideo;
    }

    private Application app;
    private String account;
    private String password;
    private String ip;
    private String port;
    private String session;
    private String tid;
    private int picturePort;
    private String name;
    /**
     * Starts as a Role with every flag false, so permission checks before login or after
     * clearCache see no roles instead of null.
     */
    private Role role = new Role();
    private Able able = new Able();
    private String intranetIP;
    private int intranetPort;
    private String outIP;
    private int outPort;

    public Arguments(Application app) {
        this.app = app;
    }

    /**
     * 解析用户资料
     */
    public void parserProfile(UserProfile profile) {
        // A null profile leaves every field unchanged, including values kept from an earlier
        // login.
        if (profile == null) {
            return;
        }
        name = profile.getName();
        // A missing role or able in the profile keeps the current object rather than storing null.
        // name and the stream server address and port fields, by contrast, are overwritten even
        // when the profile has null or zero for them.
        if (profile.getRole() != null) {
            role = profile.getRole();
        }
        if (profile.getAble() != null) {
            able = profile.getAble();
        }
        intranetIP = profile.getIntranetIP();
        intranetPort = profile.getIntranetPort();
        outIP = profile.getOutIP();
        outPort = profile.getOutPort();
    }

    /**
     * 清除登录后得到的数据（会话、tid、用户资料），注销或登录失败时调用
     */
    public void clearCache() {
        // Only post-login state is reset here; account, password, ip and port keep their values.
        session = null;
        tid = null;
        picturePort = 0;
        name = null;
        // Fresh objects rather than null keep getRole and getAble non-null after logout.
        role = new Role();
        able = new Able();
        intranetIP = null;
        intranetPort = 0;
        outIP = null;
        outPort = 0;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public int getPicturePort() {
        return picturePort;
    }

    public void setPicturePort(int picturePort) {
        this.picturePort = picturePort;
    }

    public String getName() {
        return name;
    }

    public Role getRole() {
        return role;
    }

    public Able getAble() {
        return able;
    }

    public String getIntranetIP() {
        return intranetIP;
    }

    public int getIntranetPort() {
        return intranetPort;
    }

    public String getOutIP() {
        return outIP;
    }

    public int getOutPort() {
        return outPort;
    }
}
