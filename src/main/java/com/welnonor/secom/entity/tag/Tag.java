/*
 * Plain mutable holder of eight string fields, each exposed through a getter and setter pair. No
 * method validates, trims or converts a value, so every field stays null until its setter is
 * called. Callers must handle null from any getter and own any format the strings are expected to
 * follow.
 */
package com.welnonor.secom.entity.tag;

public class Tag {
    private String chunk;
    private String clip;
    private String key;
    private String value;
    private String tag_ts;
    private String clip_ts;
    private String shift;
    private String t_create;

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public String getClip() {
        return clip;
    }

    public void setClip(String clip) {
        this.clip = clip;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTag_ts() {
        return tag_ts;
    }

    public void setTag_ts(String tag_ts) {
        this.tag_ts = tag_ts;
    }

    public String getClip_ts() {
        return clip_ts;
    }

    public void setClip_ts(String clip_ts) {
        this.clip_ts = clip_ts;
    }

    public String getShift() {
        return shift;
    }

    public void setShift(String shift) {
        this.shift = shift;
    }

    public String getT_create() {
        return t_create;
    }

    public void setT_create(String t_create) {
        this.t_create = t_create;
    }
}
