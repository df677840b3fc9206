/*
 * Immutable change notice for the object with the given tid; both values are fixed at
 * construction.
 */
package com.welnonor.secom.entity;

/**
 * 对象变化事件（EventBus）：type 1 为更新，2 为移除
 */
public class ThingsChange {
    private String tid;
    private int type;

    public ThingsChange(String tid, int type) {
        this.tid = tid;
        this.type = type;
    }

    public String getTid() {
        return tid;
    }

    public int getType() {
        return type;
    }
}
