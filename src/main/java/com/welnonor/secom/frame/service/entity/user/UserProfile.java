/*
 * Plain data holder that Gson fills from a JSON response; it has no setters or constructor
 * arguments, so its fields are set only by deserialization, and the getters return them as stored.
 */
package com.welnonor.secom.frame.service.entity.user;

import com.google.gson.annotations.SerializedName;
import com.welnonor.secom.frame.service.agent.Arguments;
import com.welnonor.secom.frame.service.agent.Role;

/**
 * /sys/get-profile 返回的用户资料：名称、角色、权限和视频流服务器地址（内网与外网）
 */
public class UserProfile {
    private String name;
    private Role role;
    private Arguments.Able able;
    /**
     * Gson maps the hyphenated JSON keys through these annotations; a key absent from the JSON
     * leaves a string null and a port 0.
     */
    @SerializedName("intranet-ip")
    private String intranetIP;
    @SerializedName("intranet-port")
    private int intranetPort;
    @SerializedName("out-ip")
    private String outIP;
    @SerializedName("out-port")
    private int outPort;

    public String getName() {
        return name;
    }

    public Role getRole() {
        return role;
    }

    public Arguments.Able getAble() {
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
