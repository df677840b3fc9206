/*
 * Plain record of one alarm-centre login, stored through FinalDb. Two constructors cover the two
 * login modes: the domain form leaves port null, and the address form leaves domainLogin false.
 * The no-argument constructor and the setters allow an instance to be filled field by field.
 */
package com.welnonor.secom.entity;

/**
 * 登录账号：一个报警中心的登录信息，由 FinalDb 保存（表 com_welnonor_secom_entity_UserInfo）
 */
public class UserInfo {

    /**
     * Both filling constructors leave id at 0; it changes only through setId.
     */
    private int id;
    private String serverName;      // 服务器名称
    private String userName;        // 用户名
    private String passwordName;    // 密码
    private String serverAddress;   // 服务器地址（域名登录时为域名）
    private String port;            // 端口
    private boolean bindSIM;        // 绑定SIM
    private boolean domainLogin;    // 域名登录

    public UserInfo() {
    }

    /**
     * 域名登录：不需要端口
     */
    public UserInfo(String serverName, String userName, String passwordName, String serverAddress,
                    boolean bindSIM, boolean domainLogin) {
        // port stays null here, so readers should check isDomainLogin before using getPort.
        this.serverName = serverName;
        this.userName = userName;
        this.passwordName = passwordName;
        this.serverAddress = serverAddress;
        this.bindSIM = bindSIM;
        this.domainLogin = domainLogin;
    }

    /**
     * 地址加端口登录
     */
    public UserInfo(String serverName, String userName, String passwordName, String serverAddress,
                    String port, boolean bindSIM) {
        // domainLogin keeps its default of false, which marks this instance as an address-and-port
        // login.
        this.serverName = serverName;
        this.userName = userName;
        this.passwordName = passwordName;
        this.serverAddress = serverAddress;
        this.port = port;
        this.bindSIM = bindSIM;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPasswordName() {
        return passwordName;
    }

    public void setPasswordName(String passwordName) {
        this.passwordName = passwordName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isBindSIM() {
        return bindSIM;
    }

    public void setBindSIM(boolean bindSIM) {
        this.bindSIM = bindSIM;
    }

    public boolean isDomainLogin() {
        return domainLogin;
    }

    public void setDomainLogin(boolean domainLogin) {
        this.domainLogin = domainLogin;
    }
}
