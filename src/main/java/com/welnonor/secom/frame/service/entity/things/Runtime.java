/*
 * Gson model for one session's runtime JSON: stat, zone maps, areas, device channels, streams and
 * flags, keyed as the server sends them. Things reaches it through session "1". Things turns the z
 * or zones map into a list of Zones, copying each map key into the entry's id. Zones and Areas
 * sort through compareNumbers, which compares numerically when both ids parse as ints and as text
 * otherwise.
 */
package com.welnonor.secom.frame.service.entity.things;

import com.google.gson.annotations.SerializedName;
import com.welnonor.secom.frame.service.entity.stream.Stream;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 会话的运行数据（sessions.&lt;n&gt;.runtime）：布撤防状态 stat，防区（报警主机为 z，视频设备为 zones），
 * 子系统 areas，设备的音视频通道 devs，视频流 streams，标志 flags（网络、信号、电压）
 */
public class Runtime implements Serializable {
    /**
     * Things.getDeviceState recognises away, open and nr here; any other value falls back to the
     * connection state.
     */
    private String stat;
    private String t_stat;
    /**
     * z is the alarm panel form, with name and status only. zones is the video device form, with
     * stat and t_stat. Things uses zones when both are present.
     */
    private Map<String, Z> z;
    private Map<String, Zones> zones;
    private Map<String, Areas> areas;
    private Devs devs;
    /**
     * Keyed by stream id; Things copies the key into any stream that has no id of its own.
     */
    private Map<String, Stream> streams;
    private Flags flags;

    public String getStat() {
        return stat;
    }

    public String getT_stat() {
        return t_stat;
    }

    public Map<String, Z> getZ() {
        return z;
    }

    public Map<String, Zones> getZones() {
        return zones;
    }

    public Map<String, Areas> getAreas() {
        return areas;
    }

    public Devs getDevs() {
        return devs;
    }

    public Map<String, Stream> getStreams() {
        return streams;
    }

    public Flags getFlags() {
        return flags;
    }

    /**
     * 报警主机的防区
     */
    public static class Z implements Serializable {
        private String name;
        private String status;

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * 防区，以编号排序
     */
    public class Zones implements Serializable, Comparable<Zones> {
        /**
         * Things.getDeviceZoneList overwrites id with the map key before the zone is used, so the
         * JSON need not contain it.
         */
        private String id;
        private String name;
        private String stat;
        private String t_stat;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStat() {
            return stat;
        }

        public void setStat(String stat) {
            this.stat = stat;
        }

        public String getT_stat() {
            return t_stat;
        }

        @Override
        public int compareTo(Zones another) {
            // Orders by id through compareNumbers, so "2" sorts before "10".
            return compareNumbers(id, another.id);
        }
    }

    /**
     * 子系统，以编号排序
     */
    public static class Areas implements Serializable, Comparable<Areas> {
        private String areaNumber;
        private String name;
        private String stat;
        private String t_stat;

        public String getAreaNumber() {
            return areaNumber;
        }

        public void setAreaNumber(String areaNumber) {
            this.areaNumber = areaNumber;
        }

        public String getName() {
            return name;
        }

        public String getStat() {
            return stat;
        }

        public String getT_stat() {
            return t_stat;
        }

        @Override
        public int compareTo(Areas another) {
            // Same ordering as Zones; a null areaNumber sorts before any other.
            return compareNumbers(areaNumber, another.areaNumber);
        }
    }

    /**
     * 设备的音视频通道：videos.default 为视频设备，audios 非空时可对讲、监听
     */
    public static class Devs implements Serializable {
        private Map<String, Video> videos;
        /**
         * Typed as Object, so Gson fills it with whatever JSON shape arrives. Things.ableListen
         * checks only that it is non-null and that its string form is non-empty.
         */
        private Object audios;

        public Map<String, Video> getVideos() {
            return videos;
        }

        public Object getAudios() {
            return audios;
        }
    }

    /**
     * 视频设备：vendor 为 "det"（探测器）、"dahua"、"ezviz"、"huamai"、"lechange"，
     * channels 为视频通道号，access 为登录信息，其余为各云平台的参数
     */
    public static class Video implements Serializable {
        private String vendor;
        /**
         * Things copies this list before handing it to callers.
         */
        private List<Integer> channels;
        private Access access;
        private String serial;
        private String token;
        /**
         * The hyphenated JSON keys app-key and device-id need SerializedName because a hyphen
         * cannot appear in a Java field name.
         */
        @SerializedName("app-key")
        private String appKey;
        private boolean encrypt;
        @SerializedName("device-id")
        private String deviceId;
        private String ability;

        public String getVendor() {
            return vendor;
        }

        public List<Integer> getChannels() {
            return channels;
        }

        public Access getAccess() {
            return access;
        }

        public String getSerial() {
            return serial;
        }

        public String getToken() {
            return token;
        }

        public String getAppKey() {
            return appKey;
        }

        public boolean isEncrypt() {
            return encrypt;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getAbility() {
            return ability;
        }
    }

    /**
     * 视频设备的登录信息
     */
    public static class Access implements Serializable {
        private String ip;
        private int port;
        private String user;
        private String pass;
        private P2p p2p;

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        public String getUser() {
            return user;
        }

        public String getPass() {
            return pass;
        }

        public P2p getP2p() {
            return p2p;
        }
    }

    /**
     * 大华设备的 P2P 访问：enabled 为真时经 server 连接
     */
    public static class P2p implements Serializable {
        /**
         * Things passes server on to channels only when this is true.
         */
        private boolean enabled;
        private String server;

        public boolean isEnabled() {
            return enabled;
        }

        public String getServer() {
            return server;
        }
    }

    /**
     * 标志：netif 为联网方式（"eth" 有线，"4g" 移动网络），gprs-rssi 为移动网络信号，
     * signal、voltage 为烟感的信号和电压
     */
    public static class Flags implements Serializable {
        /**
         * Things.isEthernet treats a null netif as wired.
         */
        private String netif;
        /**
         * Mapped explicitly because the JSON key contains a hyphen.
         */
        @SerializedName("gprs-rssi")
        private String gprsRssi;
        private String signal;
        private String voltage;

        public String getNetif() {
            return netif;
        }

        public String getGprsRssi() {
            return gprsRssi;
        }

        public String getSignal() {
            return signal;
        }

        public String getVoltage() {
            return voltage;
        }
    }

    /**
     * 编号为数字时按数值比较，否则按文字比较
     */
    private static int compareNumbers(String a, String b) {
        // A null id sorts before any non-null id, and two nulls compare equal: (null, "3") gives
        // -1 and ("3", null) gives 1.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            // Numeric order needs both ids to parse as int: ("2", "10") gives -1. Otherwise text
            // order applies; for example, ("10", "9a") gives a negative result because '1' < '9'.
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
