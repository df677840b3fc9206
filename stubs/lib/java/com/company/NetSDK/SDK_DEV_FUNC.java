/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Indexes into SDK_DEV_ENABLE_INFO.IsFucEnable. */
public class SDK_DEV_FUNC {
    public static final int EN_PLAYBACK_SPEED_CTRL = 0;
}
