/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Receives talk audio; byAudioFlag 1 is audio from the device. */
public interface CB_pfAudioDataCallBack {
    void invoke(long lTalkHandle, byte[] pDataBuf, byte byAudioFlag);
}
