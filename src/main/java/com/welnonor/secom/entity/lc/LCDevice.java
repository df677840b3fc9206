/*
 * Raw device record from the Lechange open platform, made Serializable so it can be written with
 * Java serialization. No constructor or setter assigns the fields, so they only get values when a
 * reflection-based parser fills them. Otherwise the fields keep their defaults of null, false or
 * 0.
 */
package com.welnonor.secom.entity.lc;

import com.welnonor.secom.lc.entity.ChannelInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 乐橙开放平台返回的设备（原始数据），由 DeviceInfo 转换后使用
 */
public class LCDevice implements Serializable {
    private String brand;
    private String baseline;
    private String appId;
    private String deviceModel;
    private String deviceId;
    private String ability;
    private boolean canBeUpgrade;
    private int status;
    private int encryptMode;
    private String deviceCatalog;
    private String name;
    /**
     * Serializing an LCDevice also serializes this list, so each ChannelInfo in it must be
     * serializable as well.
     */
    private List<ChannelInfo> channels;

    public String getBrand() {
        return brand;
    }

    public String getBaseline() {
        return baseline;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAbility() {
        return ability;
    }

    public boolean isCanBeUpgrade() {
        return canBeUpgrade;
    }

    public int getStatus() {
        return status;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public String getDeviceCatalog() {
        return deviceCatalog;
    }

    public String getName() {
        return name;
    }

    public List<ChannelInfo> getChannels() {
        return channels;
    }
}
