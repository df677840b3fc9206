/*
 * Callbacks that ThingsSDK forwards to once an implementation is registered through setThingsImp,
 * carrying result codes, ids and JSON payloads.
 */
package com.welnonor.sdk;

public interface ThingsImp {
    void onConnect(int result, byte[] jsonContent);
    void onThingsPost(byte[] tid, byte[] jsonContent);
    void onFlowedUpdate(int flushedJsonId, String jsonContent);
    void onVarsPost(int result, byte[] jsonContent);
    void onResponse(int result, int requestsUnid, byte[] requestsJsonFrame, byte[] responsesJsonFrame);
}
