/*
 * Stand-in for the Dahua network SDK (com.company.NetSDK, native on a phone): only the members the
 * app calls. See INetSDK and StandInDevices.
 */
package com.company.NetSDK;

/** Talk transfer parameters (the app sends the defaults). */
public class NET_TALK_TRANSFER_PARAM {
}
