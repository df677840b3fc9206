/*
 * Mutable bean for one frame entry. Frame type, timestamp, offset and size are all held as
 * strings, alongside an alarm flag, an alarm timestamp and an event ID. Both constructors fill the
 * four frame fields, and the longer one also sets the alarm flag.
 */
package com.welnonor.detector.entity;

public class Index {

    // 是否报警帧
    private boolean alarmFrame;
    private String frame; // 帧数据类型
    private String timestamp;
    private String start; // 帧数据偏移量
    private String size; // 帧数据长度

    /**
     * Both constructors leave this null; only setAlarmTimestamp fills it.
     */
    private String alarmTimestamp;
    /**
     * Like alarmTimestamp, set only through its setter.
     */
    private String eid; // 事件ID

    /**
     * Leaves every string null and alarmFrame false.
     */
    public Index() {
    }

    /**
     * alarmFrame keeps its default of false here.
     */
    public Index(String frame, String timestamp, String start, String size) {
        this.frame = frame;
        this.timestamp = timestamp;
        this.start = start;
        this.size = size;
    }

    public Index(boolean alarmFrame, String frame, String timestamp, String start, String size) {
        this.alarmFrame = alarmFrame;
        this.frame = frame;
        this.timestamp = timestamp;
        this.start = start;
        this.size = size;
    }

    public boolean isAlarmFrame() {
        return alarmFrame;
    }

    public void setAlarmFrame(boolean alarmFrame) {
        this.alarmFrame = alarmFrame;
    }

    public String getFrame() {
        return frame;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getAlarmTimestamp() {
        return alarmTimestamp;
    }

    public void setAlarmTimestamp(String alarmTimestamp) {
        this.alarmTimestamp = alarmTimestamp;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }
}
