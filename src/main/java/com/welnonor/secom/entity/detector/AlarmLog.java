/*
 * Read-only holder for one alarm log row. It records which host and detector raised the alarm, the
 * channel, address and server, the text and time, and the before and after times. It also keeps
 * the stored file path and thumbnail. All values come from the constructor, and only getters
 * follow.
 */
package com.welnonor.secom.entity.detector;

/**
 * 侦测器报警日志, one row of the local alarmLog table.
 */
public class AlarmLog {
    private int id;
    /**
     * The constructor has no userTid parameter and there is no setter, so getUserTid returns null
     * for objects built by that constructor.
     */
    private String userTid;
    private String hostTid;
    private String detTid;
    private int channel;
    private String address;
    private String server;
    private String content;
    private String time;
    /**
     * beforeTime and afterTime are kept as plain ints; nothing in this class gives their unit or
     * checks their range.
     */
    private int beforeTime;
    private int afterTime;
    private String absolutePath;
    private String thumb;

    public AlarmLog(int id, String hostTid, String detTid, int channel, String address, String server,
                    String content, String time, int beforeTime, int afterTime, String absolutePath, String thumb) {
        this.id = id;
        this.hostTid = hostTid;
        this.detTid = detTid;
        this.channel = channel;
        this.address = address;
        this.server = server;
        this.content = content;
        this.time = time;
        this.beforeTime = beforeTime;
        this.afterTime = afterTime;
        this.absolutePath = absolutePath;
        this.thumb = thumb;
    }

    public String getUserTid() {
        return userTid;
    }

    public String getHostTid() {
        return hostTid;
    }

    public String getDetTid() {
        return detTid;
    }

    public int getChannel() {
        return channel;
    }

    public String getAddress() {
        return address;
    }

    public String getServer() {
        return server;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public int getBeforeTime() {
        return beforeTime;
    }

    public int getAfterTime() {
        return afterTime;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getThumb() {
        return thumb;
    }
}
