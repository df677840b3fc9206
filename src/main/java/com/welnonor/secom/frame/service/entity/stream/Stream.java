/*
 * Describes one stream of a device: its format, id, Meta, owning Dev, a mode code, name and key.
 * Width and picture checks read the Meta track string, and both treat a missing Meta or track as
 * "no value".
 */
package com.welnonor.secom.frame.service.entity.stream;

import com.welnonor.secom.entity.detector.Dev;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Stream implements Serializable {
    // 摄像机模式
    public static final int SD = 1, HD = 2, PICTURE = 3, TALK = 4;
    private String format;
    private String streamid;
    private Meta meta;
    private Dev dev;
    // 摄像机模式 SD = 1, HD = 2, PICTURE = 3
    private int mode;
    private String name;
    private String key;

    /**
     * Returns the digits of the first "width=" match in the track string, e.g.
     * "codec=h264,width=1280" gives 1280. It returns 0 when there is no Meta, no track or no
     * match.
     */
    public int getVideoWidth() {
        if (getMeta() != null) {
            String track = getMeta().getTrack();
            if (track != null) {
                Pattern r = Pattern.compile("width=\\d+");
                Matcher m = r.matcher(track);
                while (m.find()) {
                    String[] split = m.group().split("=");
                    // The regex needs at least one digit after "=", so any match splits into two
                    // parts.
                    if (split.length > 1) {
                        return Integer.parseInt(split[1]);
                    }
                    // Only the first match is ever read.
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * True only when the track text contains "codec=jpg", regardless of mode.
     */
    public boolean isPicture() {
        return getMeta() != null && getMeta().getTrack() != null && getMeta().getTrack().contains("codec=jpg");
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getStreamId() {
        return streamid;
    }

    public void setStreamId(String streamId) {
        this.streamid = streamId;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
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
}
