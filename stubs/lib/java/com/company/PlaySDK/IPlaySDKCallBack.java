/*
 * Stand-in for the Dahua play SDK's callback holder (com.company.PlaySDK, native on a phone): only
 * the members the app calls.
 */
package com.company.PlaySDK;

public class IPlaySDKCallBack {

    /** Receives captured microphone audio. */
    public interface pCallFunction {
        void invoke(byte[] pAudioData, int nSize, long nUser);
    }
}
