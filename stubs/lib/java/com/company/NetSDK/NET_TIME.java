/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** A date and time as the device counts it (month 1-12). */
public class NET_TIME implements Serializable {
    public long dwYear;
    public long dwMonth;
    public long dwDay;
    public long dwHour;
    public long dwMinute;
    public long dwSecond;

    /** yyyyMMddHHmmss as one number, for comparing. */
    long toNumber() {
        return ((((dwYear * 100 + dwMonth) * 100 + dwDay) * 100 + dwHour) * 100 + dwMinute) * 100 + dwSecond;
    }

    /** Seconds since 1970 on the device's clock, for lengths. */
    long toSeconds() {
        return LocalDateTime.of((int) dwYear, (int) dwMonth, (int) dwDay, (int) dwHour, (int) dwMinute,
                (int) dwSecond).toEpochSecond(ZoneOffset.UTC);
    }

    @Override
    public String toString() {
        return String.format("%d-%02d-%02d %02d:%02d:%02d", dwYear, dwMonth, dwDay, dwHour, dwMinute, dwSecond);
    }
}
