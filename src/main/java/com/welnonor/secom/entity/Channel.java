/*
 * Holds one camera channel's connection settings and the handles a session acquires while it runs.
 * The constructor fixes the index, account and P2P server. The login handle, real-play handle and
 * player port start at zero until their setters fill them in.
 */
package com.welnonor.secom.entity;

/*
* 大华设备的一个视频通道：登录地址、账号，以及播放时的登录句柄、实时播放句柄和播放端口
* */
public class Channel {
    //通道号，从1开始
    private int channelIndex;
    //设备地址与端口（P2P连接后为本机映射端口）
    private String ip;
    private int port;
    //设备账号
    private String user;
    private String password;
    //P2P服务器
    private String p2pServer;
    //登录句柄
    private long loginID;
    //实时播放句柄
    private long realHandle;
    //播放库端口
    private int freePort;

    public Channel(int channelIndex, String ip, int port, String user, String password, String p2pServer) {
        this.channelIndex = channelIndex;
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.p2pServer = p2pServer;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getIp() {
        return ip;
    }

    /**
     * After setIp or setPort, the address given to the constructor is no longer kept anywhere in
     * this object.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getP2pServer() {
        return p2pServer;
    }

    public long getLoginID() {
        return loginID;
    }

    /**
     * Zero until set; the class has no other marker for a handle that was never obtained.
     */
    public void setLoginID(long loginID) {
        this.loginID = loginID;
    }

    public long getRealHandle() {
        return realHandle;
    }

    public void setRealHandle(long realHandle) {
        this.realHandle = realHandle;
    }

    public int getFreePort() {
        return freePort;
    }

    public void setFreePort(int freePort) {
        this.freePort = freePort;
    }
}
