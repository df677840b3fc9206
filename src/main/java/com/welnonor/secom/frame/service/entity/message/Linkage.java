/*
 * Serializable bean for an alarm's video linkage, filled by Gson from an event's ext and carried
 * along with Message. Fields keep the JSON key spellings such as t_alarm and stream_real, so
 * renaming them would stop Gson from filling them. getTimeAlarm and getStreamReal are camelCase
 * aliases that return the same values as getT_alarm and getStream_real. extras nests further
 * Linkage objects of the same shape.
 */
package com.welnonor.secom.frame.service.entity.message;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 联动：报警事件关联的视频（设备 tid、通道、报警前后的时长、实时流、录像服务器），
 * extras 为附带的其他联动
 */
public class Linkage implements Serializable {
    private String tid;
    private String deviceName;
    /**
     * An int, so it stays 0 when the JSON omits it, because Gson leaves missing primitives at
     * their default.
     */
    private int ch;
    private String channelName;
    private String eid;
    private String content;
    /**
     * start and duration likewise stay 0 when absent from the JSON.
     */
    private int start;
    private int duration;
    private String t_alarm;
    private String stream_real;
    private String server;
    private String netif;
    private String token;
    private String fid;
    private long tag;
    /**
     * ArrayList is itself Serializable, which keeps nested extras serializable along with this
     * object.
     */
    private ArrayList<Linkage> extras;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getCh() {
        return ch;
    }

    public void setCh(int ch) {
        this.ch = ch;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getT_alarm() {
        return t_alarm;
    }

    public void setT_alarm(String t_alarm) {
        this.t_alarm = t_alarm;
    }

    public String getStream_real() {
        return stream_real;
    }

    public void setStream_real(String stream_real) {
        this.stream_real = stream_real;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getNetif() {
        return netif;
    }

    public void setNetif(String netif) {
        this.netif = netif;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public long getTag() {
        return tag;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }

    public ArrayList<Linkage> getExtras() {
        return extras;
    }

    public void setExtras(ArrayList<Linkage> extras) {
        this.extras = extras;
    }

    /**
     * 报警时间（毫秒），即 t_alarm
     */
    public String getTimeAlarm() {
        return t_alarm;
    }

    /**
     * 实时流编号，即 stream_real
     */
    public String getStreamReal() {
        return stream_real;
    }

}
