package com.welnonor.secom.lc.entity;

import java.io.Serializable;

/**
 * One recording of a LeChange channel: a file on the device's card (played by its path) or a
 * cloud recording (played by its id). Times are in milliseconds.
 */
public class RecordInfo implements Serializable {

    public enum RecordType {
        DeviceLocal, // 设备本地（SD卡）录像
        PublicCloud  // 云录像
    }

    private RecordType type;
    private String recordID;
    private String recordPath;
    private long startTime;
    private long endTime;

    public RecordType getType() {
        return type;
    }

    public void setType(RecordType type) {
        this.type = type;
    }

    public String getRecordID() {
        return recordID;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
