/*
 * Stand-in for the Dahua P2P proxy client (com.mm.android.dhproxy.client.DHProxyClient, native on a
 * phone): only the members the app calls. It reaches no P2P server; it finds the device by its tid
 * among the stand-in devices (com.company.NetSDK.StandInDevices) and "maps" it to a local port on
 * 127.0.0.1 that INetSDK.LoginEx then resolves to that device.
 */
package com.mm.android.dhproxy.client;

import com.company.NetSDK.StandInDevices;

import java.util.HashSet;
import java.util.Set;

public class DHProxyClient {
    // status(): 3 once connected to the P2P server
    private static final int STATUS_CONNECTED = 3;
    // portStatus(): 1 for a working mapping, 2 for a failed one
    private static final int PORT_CONNECTED = 1;
    private static final int PORT_FAILED = 2;

    private boolean mConnected;
    private final Set<Integer> mPorts = new HashSet<>();

    /** Connects to the P2P server; fails without a server address. */
    public boolean init(String server, int port, String key) {
        mConnected = server != null && server.length() > 0;
        return mConnected;
    }

    public int status() {
        return mConnected ? STATUS_CONNECTED : 0;
    }

    /** 1 when the device with this tid is online, else 0. */
    public int query(String tid) {
        StandInDevices.Device device = StandInDevices.findByTid(tid);
        return mConnected && device != null && device.online ? 1 : 0;
    }

    /**
     * Maps the device's port to a new local port and returns it, or 0 if the device is not found.
     * The previous local port, when given, is released first.
     */
    public int addPort(String tid, int remotePort, int localPort) {
        if (localPort > 0) {
            delPort(localPort);
        }
        StandInDevices.Device device = StandInDevices.findByTid(tid);
        if (!mConnected || device == null || !device.online) {
            return 0;
        }
        int port = StandInDevices.mapPort(device);
        mPorts.add(port);
        return port;
    }

    public int portStatus(int localPort) {
        return mPorts.contains(localPort) && StandInDevices.isMapped(localPort) ? PORT_CONNECTED : PORT_FAILED;
    }

    public boolean delPort(int localPort) {
        mPorts.remove(localPort);
        return StandInDevices.unmapPort(localPort);
    }

    /** Releases every port it mapped and leaves the P2P server. */
    public void exit() {
        for (int port : mPorts) {
            StandInDevices.unmapPort(port);
        }
        mPorts.clear();
        mConnected = false;
    }
}
