package com.welnonor.secom.entity.hm;

import com.syrovan.api.HMDefines;

import java.io.Serializable;

/**
 * One recording found on a HuaMai device's card, with the login and channel it was found
 * through, so that the player can open it. The file's fields are copied because
 * HMDefines.RemoteFileInfo is not Serializable.
 */
public class HMCloudRecordInfo implements Serializable {

    private int userId;
    private int deviceId;
    private int channelIndex;
    private String deviceSn;
    private int recordType;
    private String fileName;
    private String startTime;
    private String stopTime;

    public HMCloudRecordInfo(int userId, int deviceId, int channelIndex, String deviceSn,
                             HMDefines.RemoteFileInfo fileInfo) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.channelIndex = channelIndex;
        this.deviceSn = deviceSn;
        this.recordType = fileInfo.recordType;
        this.fileName = fileInfo.fileName;
        this.startTime = fileInfo.startTime;
        this.stopTime = fileInfo.stopTime;
    }

    public int getUserId() {
        return userId;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStopTime() {
        return stopTime;
    }

    @Override
    public String toString() {
        return "HMCloudRecordInfo{userId=" + userId + ", deviceId=" + deviceId
                + ", channelIndex=" + channelIndex + ", deviceSn='" + deviceSn + '\''
                + ", recordType=" + recordType + ", fileName='" + fileName + '\''
                + ", startTime='" + startTime + '\'' + ", stopTime='" + stopTime + '\'' + '}';
    }
}
