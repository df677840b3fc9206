/*
 * Relays native responses to one static listener. setOnResponseListener replaces any earlier
 * listener, and the protected onResponse forwards a code and text, doing nothing while no listener
 * is set.
 */
package com.welnonor.detector.jni;

public class DetSDKJniResponse {
    protected static ResponseListener mResponseListener;

    public interface ResponseListener{
        void onResponse(int code, String response);
    }

    public static void setOnResponseListener(ResponseListener listener){
        mResponseListener = listener;
    }

    protected static void onResponse(int code, String response){
        if(mResponseListener != null){
            mResponseListener.onResponse(code, response);
        }
    }
}
