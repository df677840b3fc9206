package com.welnonor.sdk;

/**
 * jy sdk 工具类
 */
public class ThingsSDK {

    /**
     * Single static listener. Setting another replaces it, and null makes every relay below a
     * no-op.
     */
    private static ThingsImp thingsImp;

    /**
     * 设置机器人回调
     * @param imp 实现ThingsImp的实现类
     */
    public static void setThingsImp(ThingsImp imp) {
        thingsImp = imp;
    }

    public static void init() {
        try {
            // Must run before any native method here. A load failure is only printed, and later
            // native calls then throw UnsatisfiedLinkError.
            System.loadLibrary("jySdk");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收connectServer的响应
     */
    private static void onConnect(int result, byte[] jsonContent)
    {
        // This and the relays below are private with no Java caller in this class, so they can
        // only be reached through JNI or reflection; keep their names and parameter types
        // unchanged. Events arriving before a listener is set are dropped.
        if (null != thingsImp) {
            thingsImp.onConnect(result, jsonContent);
        }
    }

    /**
     * 机器人发出新消息
     * @param tid 关注的机器人的ID
     * @param jsonContent json内容
     */
    private static void onThingsPost(byte[] tid, byte[] jsonContent)
    {
        if (null != thingsImp) {
            thingsImp.onThingsPost(tid, jsonContent);
        }
    }

    /**
     * 关注列表内有更新
     * @param jsonContent json内容
     */
    private static void followedUpdate(int type, String jsonContent)
    {
        if (null != thingsImp) {
            // The int arrives as onFlowedUpdate's first argument. The text arrives as a String,
            // unlike the byte arrays of the other relays.
            thingsImp.onFlowedUpdate(type, jsonContent);
        }
    }

    /**
     * 广播变量更新
     * @param jsonContent json内容
     */
    private static void onVarsPost(int result, byte[] jsonContent)
    {
        if (null != thingsImp) {
            thingsImp.onVarsPost(result, jsonContent);
        }
    }

    private static void onResponse(int result, int unid, byte[] reqJson, byte[] resJson)
    {
        if (null != thingsImp) {
            thingsImp.onResponse(result, unid, reqJson, resJson);
        }
    }

    /**
     * 创建一个thing
     * @return 机器人id
     */
    public static native int newThing();

    /**
     * 设置是否开启调试
     * @param enable true开启，false关闭
     */
    public static native void setDebug(boolean enable);

    /**
     * 发送请求至指定机器人
     * @param tid 机器人id
     * @param typeName 消息类型
     * @param jsonValue 消息内容
     */
    public static native int request(String tid, String typeName, String jsonValue);

    /**
     * 发送消息到指定服务器
     * @param type 消息类型
     * @param jsonString 消息内容
     */
    public static native void pushMessage(String type, String jsonString);

    /**
     * 同步指定变量
     * @param varName 变量名
     */
    public static native void syncVar(String varName);

    /**
     * 读取同步指定变量的值
     * @param varName 同步指定变量里的变量名称
     * @return json内容
     */
    public static native String getSyncVar(String accountID, String varName);

    /**
     * 设置本地变量
     * @param name 本地变量名
     * @param value 本地变量值
     */
    public static native int setLocalVars(String name, String value);

    /**
     * 设置登录信息
     * @param account 登录的账号
     * @param password 密码
     */
    public static native void setLoginInfo(String account, String password, String rule);

    /**
     * 连接服务器
     */
    public static native void connectServer();

    /**
     * 取消连接
     */
    public static native void cancelConnectServer();

    /**
     * 释放机器人资源
     */
    public static native void releaseThing();
}
