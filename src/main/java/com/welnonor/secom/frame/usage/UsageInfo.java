/*
 * Carries one usage record as plain fields for Gson to turn into JSON. The constructor fixes the
 * record type, and every other value is filled through setters before the object is serialized.
 * There are no getters, because Gson reads the fields directly by reflection.
 */
package com.welnonor.secom.frame.usage;

import com.google.gson.annotations.SerializedName;

/**
 * 一条软件使用记录，以 JSON 提交。type：1 启动，2 退出，其他为页面类型
 */
public class UsageInfo {
    /**
     * Fixed by the constructor; no setter exists, so the type cannot change after creation.
     */
    private int type;
    /**
     * String fields that are never set stay null, and Gson with default settings leaves null
     * fields out of the JSON entirely.
     */
    private String time;
    private String startTime;
    private String network;
    private String address;
    private String centerIp;
    private String width;
    private String height;
    /**
     * The JSON key has to be "package", which is a Java keyword and cannot be a field name, so the
     * field uses another name and this annotation supplies the key.
     */
    @SerializedName("package")
    private String packageX;
    private String verName;
    private String verCode;
    /**
     * Primitive, so it always appears in the JSON, as false unless setRoot(true) was called.
     */
    private boolean root;
    private String phoneModel;
    private String phoneBrand;
    private String cpuModel;
    private String systemVer;
    private String cpuInstruction;
    private String cpuInstruction2;

    public UsageInfo(int type) {
        this.type = type;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCenterIp(String centerIp) {
        this.centerIp = centerIp;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setPackageX(String packageX) {
        this.packageX = packageX;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public void setVerCode(String verCode) {
        this.verCode = verCode;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public void setPhoneBrand(String phoneBrand) {
        this.phoneBrand = phoneBrand;
    }

    public void setCpuModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    public void setSystemVer(String systemVer) {
        this.systemVer = systemVer;
    }

    public void setCpuInstruction(String cpuInstruction) {
        this.cpuInstruction = cpuInstruction;
    }

    public void setCpuInstruction2(String cpuInstruction2) {
        this.cpuInstruction2 = cpuInstruction2;
    }
}
