package com.xiaomi.mipush.sdk;

/**
 * Stand-in for Xiaomi push's result codes (not here).
 */
public class ErrorCode {
    public static final long SUCCESS = 0;
}
