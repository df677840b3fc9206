/*
 * Loads the native detsdk library once when the class initializes, and declares its static init
 * and release calls.
 */
package com.welnonor.detector.jni;

public class DetSDKJni {


    static {
        try {
            System.loadLibrary("detsdk");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static native void init();

    public static native void release();
}
