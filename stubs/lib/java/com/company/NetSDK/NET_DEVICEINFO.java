/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Filled by a login: what the device reports of itself. */
public class NET_DEVICEINFO {
    public int nChannelCount;
}
