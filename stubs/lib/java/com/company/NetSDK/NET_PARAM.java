/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Network timeouts in ms. */
public class NET_PARAM {
    public int nWaittime;
    public int nSearchRecordTime;
}
