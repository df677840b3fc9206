/*
 * Plain bean for one channel of a device: a numeric id, a name, online and share flags, alarm and
 * cloud-storage status ints, a thumbnail URL and an ability string. Accessors apply no validation.
 */
package com.welnonor.secom.entity.lc;

public class LCChannel {

    /**
     * When no value is set, channelId and the status ints stay 0 and the booleans stay false, so
     * an unset field looks the same as a real zero or false.
     */
    private int channelId;
    private String channelName;//通道名称
    private boolean channelOnline;//通道是否在线
    private int alarmStatus;//通道报警状态
    private String channelPicUrl;//通道的缩略图网址
    private boolean shareStatus;//通道分享的状态
    private int csStatus;//云存储的状态
    private String channelAbility; //通道能力级


    public String getChannelPicUrl() {
        return channelPicUrl;
    }

    public void setChannelPicUrl(String channelPicUrl) {
        this.channelPicUrl = channelPicUrl;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getAlarmStatus() {
        return alarmStatus;
    }

    public void setAlarmStatus(int alarmStatus) {
        this.alarmStatus = alarmStatus;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public boolean isChannelOnline() {
        return channelOnline;
    }

    public void setChannelOnline(boolean channelOnline) {
        this.channelOnline = channelOnline;
    }

    public boolean isShareStatus() {
        return shareStatus;
    }

    public void setShareStatus(boolean shareStatus) {
        this.shareStatus = shareStatus;
    }

    public int getCsStatus() {
        return csStatus;
    }

    public void setCsStatus(int csStatus) {
        this.csStatus = csStatus;
    }

    /**
     * The two string fields are wrapped in single quotes and a null prints as the word null;
     * channelAbility is not part of the text.
     */
    @Override
    public String toString() {
        return "LCChannel{" +
                "channelId=" + channelId +
                ", channelName='" + channelName + '\'' +
                ", channelOnline=" + channelOnline +
                ", alarmStatus=" + alarmStatus +
                ", channelPicUrl='" + channelPicUrl + '\'' +
                ", shareStatus=" + shareStatus +
                ", csStatus=" + csStatus +
                '}';
    }
}
