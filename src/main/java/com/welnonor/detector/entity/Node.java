/*
 * Holds one entry of the playback cache in one of two shapes. The first constructor builds a video
 * or audio entry, located by its end offset and length in the cache file. The second builds a
 * picture entry, with its format fixed to jpg and the alarm position and count of that moment.
 * Fields the chosen constructor doesn't set stay at false, null or zero.
 */
package com.welnonor.detector.entity;

/**
 * 回看缓存中的一个帧节点。视频/音频节点记录缓存文件中的位置（offset 为块最后一个字节之后的位置，
 * length 为块长度）；图片节点记录缓存图片的路径和文件名，以及当时的报警位置和报警帧数。
 */
public class Node {
    private boolean video;          //是否视频帧
    private String format;          //帧类型：i、p、a
    private String path;            //图片缓存路径
    private String fileName;        //图片缓存文件名（不含后缀）
    private long baseTimestamp;     //基准时间
    private long timestamp;         //相对基准时间的时间戳（毫秒）
    private int length;             //块长度
    /**
     * The block starts at offset minus length; for example, offset 5000 and length 1200 cover
     * bytes 3800 to 4999.
     */
    private int offset;             //块在缓存文件中的结束位置
    private int alarmPosition;      //报警帧开始位置
    private int alarmCount;         //连续的报警帧数

    public Node(boolean video, String format, long baseTimestamp, long timestamp, int length, int offset) {
        this.video = video;
        this.format = format;
        this.baseTimestamp = baseTimestamp;
        this.timestamp = timestamp;
        this.length = length;
        this.offset = offset;
    }

    public Node(String path, String fileName, long baseTimestamp, long timestamp, int alarmPosition, int alarmCount) {
        this.path = path;
        this.fileName = fileName;
        this.format = "jpg";
        this.baseTimestamp = baseTimestamp;
        this.timestamp = timestamp;
        this.alarmPosition = alarmPosition;
        this.alarmCount = alarmCount;
    }

    public boolean isVideo() {
        return video;
    }

    public String getFormat() {
        return format;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public long getBaseTimestamp() {
        return baseTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public int getAlarmPosition() {
        return alarmPosition;
    }

    /**
     * Only the two alarm fields can change after construction.
     */
    public void setAlarmPosition(int alarmPosition) {
        this.alarmPosition = alarmPosition;
    }

    public int getAlarmCount() {
        return alarmCount;
    }

    public void setAlarmCount(int alarmCount) {
        this.alarmCount = alarmCount;
    }
}
