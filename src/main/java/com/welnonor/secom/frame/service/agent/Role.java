package com.welnonor.secom.frame.service.agent;

/**
 * 用户角色，来自 /sys/get-profile 的 role，决定首页的功能项目
 */
public class Role {
    /** 保安（出警） **/
    public boolean guard;
    /** 维修 **/
    public boolean worker;
    /** 巡检 **/
    public boolean inspect;
    /** 主机安装 **/
    public boolean panelInstaller;
    /** 主机移机 **/
    public boolean panelShift;
    /** 主机停机 **/
    public boolean panelStop;
    /** 主机开机 **/
    public boolean panelRun;
}
