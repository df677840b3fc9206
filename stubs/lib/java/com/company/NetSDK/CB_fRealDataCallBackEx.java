/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Receives the live stream of a real-play handle. */
public interface CB_fRealDataCallBackEx {
    void invoke(long lRealHandle, int dwDataType, byte[] pBuffer, int dwBufSize, int param);
}
