/*
 * Serializable device record that can be filled field by field through setters or built in one
 * step from an LCDevice. The copying constructor takes most values as they are, but turns the
 * device's textual ability list into an int bit set through stringToAbility. Later code can then
 * test capabilities with bit masks instead of searching strings.
 */
package com.welnonor.secom.entity.lc;

import com.welnonor.secom.lc.entity.ChannelInfo;

import java.io.Serializable;
import java.util.List;

public class DeviceInfo implements Serializable {

    private String brand;//品牌
    private String baseline;//设备基线
    private String appId;
    private String deviceModel;//设备型号
    private String deviceId;
    /**
     * Bit set produced by stringToAbility, where bits 0, 1, 3, 4, 6, 7 and 8 each mark one
     * capability name; zero means no name matched or the source string was null.
     */
    private int ability;//设备能力级
    private String version;//软件版本
    private boolean canBeUpgrade;//是否可以升级
    private int status;

    private int encryptMode;
    private String deviceCatalog;
    private String name;
    private List<ChannelInfo> channels;


    public DeviceInfo() {
    }

    /**
     * Expects a non-null device, since every value is read from it at once; the ability string is
     * converted, not stored.
     */
    public DeviceInfo(LCDevice device){
        this.brand = device.getBrand();
        this.baseline = device.getBaseline();
        this.appId = device.getAppId();
        this.deviceModel = device.getDeviceModel();
        this.deviceId = device.getDeviceId();
        this.ability = stringToAbility(device.getAbility());
        this.canBeUpgrade = device.isCanBeUpgrade();
        this.status = device.getStatus();
        this.encryptMode = device.getEncryptMode();
        this.deviceCatalog = device.getDeviceCatalog();
        this.name = device.getName();
        this.channels = device.getChannels();

    }

    // 将能力级字符串转换为位标志
    public static int stringToAbility(String abilityS) {
        // A null ability string yields 0, the same result as a string that holds none of the
        // recognised names.
        if (abilityS == null) {
            return 0;
        }
        int ability = 0;
        // Each test is a substring search, so names can come in any order with any separator, and
        // a longer word that contains a name also sets that name's bit.
        if (abilityS.contains("WLAN")) {
            ability |= 1 << 0;
        }
        if (abilityS.contains("AlarmPIR")) {
            ability |= 1 << 1;
        }
        // This method never sets bits 2 and 5; AudioTalk maps to bit 3, right after AlarmPIR on
        // bit 1.
        if (abilityS.contains("AudioTalk")) {
            ability |= 1 << 3;
        }

        if (abilityS.contains("VVP2P")) {
            ability |= 1 << 4;
        }

        if (abilityS.contains("PTZ")) {
            ability |= 1 << 6;
        }

        if (abilityS.contains("HSEncrypt")) {
            ability |= 1 << 7;
        }

        if (abilityS.contains("CloudStorage")) {
            ability |= 1 << 8;
        }

        // Example: "WLAN,PTZ,CloudStorage" sets bits 0, 6 and 8, giving 1 + 64 + 256 = 321; a
        // repeated name changes nothing, because OR-ing the same bit twice leaves the value as it
        // was.
        return ability;

    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBaseline() {
        return baseline;
    }

    public void setBaseline(String baseline) {
        this.baseline = baseline;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getAbility() {
        return ability;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isCanBeUpgrade() {
        return canBeUpgrade;
    }

    public void setCanBeUpgrade(boolean canBeUpgrade) {
        this.canBeUpgrade = canBeUpgrade;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public String getDeviceCatalog() {
        return deviceCatalog;
    }

    public void setDeviceCatalog(String deviceCatalog) {
        this.deviceCatalog = deviceCatalog;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ChannelInfo> getChannels() {
        return channels;
    }

    public void setChannels(List<ChannelInfo> channels) {
        this.channels = channels;
    }
}
