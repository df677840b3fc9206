package com.welnonor.stub.detector;

import com.welnonor.detector.jni.DetSDKJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "detsdk" behind {@link DetSDKJni}: the JVM cannot load Android's
 * .so files, so this Robolectric shadow implements its natives. The library is not loaded; init and
 * release only keep whether the helper is initialised.
 */
@Implements(DetSDKJni.class)
public class ShadowDetSDKJni {

    private static volatile boolean sInitialized;

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("detsdk") is left out: there is no native library here.
    }

    @Implementation
    protected static void init() {
        sInitialized = true;
    }

    @Implementation
    protected static void release() {
        sInitialized = false;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
