/*
 * Set of independent boolean flags describing one zone, all false until set. Nothing keeps them
 * mutually exclusive, so several can be true at once, for example open and away together.
 */
package com.welnonor.secom.frame.service.entity.zone;

public class ZoneState {
    private boolean byPass;     // 已bypass
    private boolean alarm;      // 事件告警
    private boolean away;       // 已布防
    private boolean open;       // 已触发
    private boolean unknown;    // 未知
    private boolean unReady;

    public boolean isByPass() {
        return byPass;
    }

    public void setByPass(boolean byPass) {
        this.byPass = byPass;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isAway() {
        return away;
    }

    public void setAway(boolean away) {
        this.away = away;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public void setUnknown(boolean unknown) {
        this.unknown = unknown;
    }

    public boolean isUnReady() {
        return unReady;
    }

    public void setUnReady(boolean unReady) {
        this.unReady = unReady;
    }
}
