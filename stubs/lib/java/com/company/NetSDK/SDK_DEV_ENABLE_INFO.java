/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Which functions a device offers: non-zero at a SDK_DEV_FUNC index means enabled. */
public class SDK_DEV_ENABLE_INFO {
    public int[] IsFucEnable = new int[1];
}
