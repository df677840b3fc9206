package com.lyx.utils;

/**
 * Stand-in for com.lyx.utils.CWUtils (not published): builds an event id for a report sent from
 * this terminal, unique per terminal and millisecond.
 */
public class CWUtils {
    public static String eidConstructor(String tid) {
        return (tid == null ? "" : tid) + "-" + Long.toHexString(System.currentTimeMillis());
    }
}
