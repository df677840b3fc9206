/*
 * Single no-argument callback, onFlowedEnd, raised when a flow finishes.
 */
package com.welnonor.secom.frame.service.listener;

public interface FlowedUpdateCallback {
    public void onFlowedEnd();
}
