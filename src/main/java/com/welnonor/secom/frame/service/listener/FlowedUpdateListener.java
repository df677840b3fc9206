/*
 * Three callbacks: onStart, onNew carrying a mid and topic, and onEnd.
 */
package com.welnonor.secom.frame.service.listener;

public interface FlowedUpdateListener {
    public void onStart();
    public void onNew(String mid, String topic);
    public void onEnd();
}
