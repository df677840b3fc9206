package com.syrovan.api;

/**
 * Stand-in for the HM SDK's JNI class (native, not here). Minimal: the constructor and init.
 */
public class HMJniInterface {
    private boolean mInitialized;

    public HMJniInterface() {
    }

    public int init() {
        mInitialized = true;
        return 0;
    }
}
