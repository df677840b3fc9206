/*
 * Describes one video stream channel: name, stream key, codec format, stream id, a StreamMeta
 * extension, a Dev and an int mode, with int constants for the standard, high-definition, snapshot
 * and talk stream kinds. Two helpers read the StreamMeta track text: one pulls out the video width
 * and one spots a JPEG codec. They fall back to 0 or false when meta or its track is missing.
 */
package com.welnonor.secom.entity;

import com.welnonor.secom.entity.detector.Dev;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* 视频通道
* */
public class StreamChannel implements Serializable {
    //标清码流
    public static final int SD = 1;
    //高清码流
    public static final int HD = 2;
    //手机抓拍码流
    public static final int PICTURE = 3;
    //语音对讲码流
    public static final int TALK = 4;

    //通道名称
    private String name;
    //码流标识
    private String key;
    //视频编码格式
    private String format;
    //流ID
    private String streamid;

    //扩展
    private StreamMeta meta;
    //设备类型
    private Dev dev;
    //直播模式
    private int mode;

    //获取视频分辨率宽度
    public int getVideoWidth() {
        if (getMeta() != null) {
            String track = getMeta().getTrack();
            //获取分辨率
            if (track != null) {
                // Finds the first "width=" followed by digits anywhere in the track; for
                // "codec=h264,width=1920,height=1080" the match is "width=1920" and the method
                // returns 1920.
                Pattern pattern = Pattern.compile("width=\\d+");
                Matcher matcher = pattern.matcher(track);
                if (matcher.find()) {
                    String[] split = matcher.group().split("=");
                    if (split.length > 1) {
                        // A digit run too long for an int makes parseInt throw
                        // NumberFormatException instead of returning 0.
                        return Integer.parseInt(split[1]);
                    }
                }
            }
        }
        return 0;
    }

    public boolean isPicture() {
        StreamMeta meta = getMeta();
        if (meta != null) {
            String track = getMeta().getTrack();
            // This is a plain substring test, so any track entry containing "codec=jpg" counts as
            // a picture stream.
            if (track != null && track.contains("codec=jpg")) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Exposes the streamid field through getStreamId and setStreamId.
     */
    public String getStreamId() {
        return streamid;
    }

    public void setStreamId(String streamId) {
        this.streamid = streamId;
    }

    public StreamMeta getMeta() {
        return meta;
    }

    public void setMeta(StreamMeta meta) {
        this.meta = meta;
    }

    public Dev getDev() {
        return dev;
    }

    public void setDev(Dev dev) {
        this.dev = dev;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "StreamChannel{" +
                "name='" + name + '\'' +
                ", key='" + key + '\'' +
                ", format='" + format + '\'' +
                ", streamid='" + streamid + '\'' +
                ", meta=" + meta +
                ", dev=" + dev +
                '}';
    }
}
