/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Called when a logged-in device drops its connection. */
public interface CB_fDisConnect {
    void invoke(long lLoginID, String pchDVRIP, int nDVRPort);
}
