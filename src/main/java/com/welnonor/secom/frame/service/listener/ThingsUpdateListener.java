/*
 * Notified with a topic string whenever a topic is updated or removed.
 */
package com.welnonor.secom.frame.service.listener;

public interface ThingsUpdateListener {
    public void onUpdate(String topic);
    public void onRemove(String topic);
}
