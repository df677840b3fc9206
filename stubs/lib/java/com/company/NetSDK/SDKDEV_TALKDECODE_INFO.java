/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Talk audio format. */
public class SDKDEV_TALKDECODE_INFO {
    public int encodeType;
    public int nAudioBit;
    public int dwSampleRate;
    public int nPacketPeriod;
}
