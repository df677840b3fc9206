/*
 * Stand-in for the Dahua cameras behind the network SDK and its P2P client: a plain list of devices
 * (tid, ip, port, user, password, channels, recordings) loaded from a JSON file. The file is the one
 * named by the system property "dahua.standin.data", else the class path resource
 * "dahua-standin.json". INetSDK and DHProxyClient answer from this state; nothing is sent anywhere.
 */
package com.company.NetSDK;

import com.google.gson.Gson;

import com.welnonor.stub.StandInData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInDevices {
    public static final String DATA_PROPERTY = "dahua.standin.data";
    public static final String DATA_RESOURCE = "dahua-standin.json";
    // Local ports handed out by the P2P client start here.
    private static final int FIRST_LOCAL_PORT = 40001;

    private static List<Device> sDevices;
    private static final Map<Integer, Device> sMappedPorts = new HashMap<>();
    private static int sNextLocalPort = FIRST_LOCAL_PORT;

    private StandInDevices() {
    }

    public static class Device {
        public String tid;
        public String ip;
        public int port;
        public String user;
        public String password;
        public int channels;
        public boolean online = true;
        public List<Recording> recordings = new ArrayList<>();
    }

    public static class Recording {
        public int ch;
        // "yyyy-MM-dd HH:mm:ss" on the device's clock
        public String start;
        public String end;
        public int size;
        public int type;
    }

    private static class Data {
        List<Device> devices = new ArrayList<>();
    }

    private static synchronized List<Device> devices() {
        if (sDevices == null) {
            sDevices = new Gson().fromJson(StandInData.read(DATA_PROPERTY, DATA_RESOURCE), Data.class).devices;
        }
        return sDevices;
    }

    /** The device reached at ip:port, directly or through a port the P2P client mapped on 127.0.0.1. */
    static synchronized Device find(String ip, int port) {
        if ("127.0.0.1".equals(ip) && sMappedPorts.containsKey(port)) {
            return sMappedPorts.get(port);
        }
        for (Device device : devices()) {
            if (device.ip != null && device.ip.equals(ip) && device.port == port) {
                return device;
            }
        }
        return null;
    }

    public static synchronized Device findByTid(String tid) {
        for (Device device : devices()) {
            if (device.tid != null && device.tid.equals(tid)) {
                return device;
            }
        }
        return null;
    }

    /** Maps a new local port to the device, as the P2P client's tunnel does; returns the port. */
    public static synchronized int mapPort(Device device) {
        int port = sNextLocalPort++;
        sMappedPorts.put(port, device);
        return port;
    }

    public static synchronized boolean unmapPort(int port) {
        return sMappedPorts.remove(port) != null;
    }

    public static synchronized boolean isMapped(int port) {
        return sMappedPorts.containsKey(port);
    }

    /**
     * Takes a device off the network or brings it back: its logged-in sessions get the
     * disconnect callback, and on return the reconnect callback.
     */
    public static void setOnline(String tid, boolean online) {
        Device device = findByTid(tid);
        if (device == null || device.online == online) {
            return;
        }
        device.online = online;
        INetSDK.deviceOnlineChanged(device, online);
    }

    static NET_TIME parseTime(String text) {
        // yyyy-MM-dd HH:mm:ss
        NET_TIME time = new NET_TIME();
        time.dwYear = Integer.parseInt(text.substring(0, 4));
        time.dwMonth = Integer.parseInt(text.substring(5, 7));
        time.dwDay = Integer.parseInt(text.substring(8, 10));
        time.dwHour = Integer.parseInt(text.substring(11, 13));
        time.dwMinute = Integer.parseInt(text.substring(14, 16));
        time.dwSecond = Integer.parseInt(text.substring(17, 19));
        return time;
    }
}
