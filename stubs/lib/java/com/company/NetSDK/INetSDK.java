package com.company.NetSDK;

/**
 * Stand-in for the Dahua NetSDK (native, not here). Minimal: only LoadLibrarys, which has no
 * native library to load on this host.
 */
public class INetSDK {
    public static void LoadLibrarys() {
    }
}
