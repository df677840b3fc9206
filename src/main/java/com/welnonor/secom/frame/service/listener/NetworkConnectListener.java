/*
 * Pair of callbacks for network connection and disconnection.
 */
package com.welnonor.secom.frame.service.listener;

public interface NetworkConnectListener {
    public void onConnect();
    public void onDisconnect();
}
