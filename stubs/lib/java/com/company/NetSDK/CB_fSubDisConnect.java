/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Called when a sub-connection of a device drops. */
public interface CB_fSubDisConnect {
    void invoke(int nDisConnectChannel, boolean bIsFirstAllChannelDis, long lOperateHandle, long dwUser);
}
