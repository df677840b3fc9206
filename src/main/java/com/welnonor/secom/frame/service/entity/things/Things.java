/*
 * Wraps one synced object from the center, deserialized by Gson. It derives display and control
 * data from the runtime of session "1": device state, zone summaries, video vendor parameters,
 * channel lists and streams. Device accessors walk sessions, then runtime, then devs, flags or
 * streams through private helpers that return null at the first missing level. Callers therefore
 * get null, false, empty lists or defaults when a device reports no runtime. Some methods write
 * back into the runtime objects (zone ids, stream ids), so later calls see those values.
 */
package com.welnonor.secom.frame.service.entity.things;

import android.text.TextUtils;

import com.welnonor.secom.entity.Channel;
import com.welnonor.secom.frame.service.entity.stream.Stream;
import com.welnonor.secom.frame.service.entity.stream.VideoChannel;
import com.welnonor.secom.frame.service.entity.zone.ZoneState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 中心同步的一个对象（getSyncVar(tid, "") 的 JSON）：设备（type "device"，partId 区分报警主机、
 * 视频设备等）、用户（"user"）或分组（"group"）。设备的状态在会话 "1" 的 runtime 中。
 * cmdPassword、huaMaiTreeID、lastMid、tag 是本地缓存，不来自中心。
 */
public class Things {
    /**
     * Compared with the vendor of the default video entry; matching is exact and case-sensitive.
     */
    private static final String VENDOR_DET = "det";
    private static final String VENDOR_EZVIZ = "ezviz";
    private static final String VENDOR_HUAMAI = "huamai";
    private static final String VENDOR_LECHANGE = "lechange";

    private String tid;
    private String type;
    private String name;
    private String partId;
    /** 最后更新时间 "yyyy-MM-dd HH:mm:ss" **/
    private String time;
    private String foreignkey;
    private Map<String, Session> sessions;

    /**
     * transient keeps these fields out of Gson parsing and output, so they are never read from or
     * written to the center JSON.
     */
    private transient String cmdPassword;
    private transient int huaMaiTreeID;
    private transient String lastMid;
    private transient String tag;

    public String getTid() {
        return tid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPartId() {
        return partId;
    }

    public String getForeignkey() {
        return foreignkey;
    }

    public Map<String, Session> getSessions() {
        return sessions;
    }

    /**
     * 会话 "1"
     */
    public Session getSession() {
        // A null sessions map or a missing "1" key gives null, which the helpers below pass on as
        // no data.
        return sessions == null ? null : sessions.get("1");
    }

    public String getCmdPassword() {
        return cmdPassword;
    }

    public void setCmdPassword(String cmdPassword) {
        this.cmdPassword = cmdPassword;
    }

    public int getHuaMaiTreeID() {
        return huaMaiTreeID;
    }

    public void setHuaMaiTreeID(int huaMaiTreeID) {
        this.huaMaiTreeID = huaMaiTreeID;
    }

    public String getLastMid() {
        return lastMid;
    }

    public void setLastMid(String lastMid) {
        this.lastMid = lastMid;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    private Runtime getRuntime() {
        Session session = getSession();
        return session == null ? null : session.getRuntime();
    }

    private Runtime.Video getVideo() {
        Runtime runtime = getRuntime();
        if (runtime == null || runtime.getDevs() == null || runtime.getDevs().getVideos() == null) {
            return null;
        }
        // Only the "default" video entry is consulted; the vendor and channel getters ignore any
        // other keys in videos.
        return runtime.getDevs().getVideos().get("default");
    }

    private Runtime.Flags getFlags() {
        Runtime runtime = getRuntime();
        return runtime == null ? null : runtime.getFlags();
    }

    private String getVendor() {
        Runtime.Video video = getVideo();
        return video == null ? null : video.getVendor();
    }

    public boolean isOnline() {
        Session session = getSession();
        // A device without session "1" counts as offline.
        return session != null && session.isConnected();
    }

    /**
     * 更新时间拆成日期和时间两部分；无时间时为两个空串
     */
    public String[] getDataTime() {
        // TextUtils.isEmpty covers both null and "". The value is split at the first space only:
        // "A B C" gives ["A", "B C"], and a value without a space gives [value, ""].
        if (TextUtils.isEmpty(time)) {
            return new String[]{"", ""};
        }
        String[] split = time.trim().split(" ", 2);
        return new String[]{split[0], split.length > 1 ? split[1] : ""};
    }

    /**
     * 设备状态：1 布防，2 撤防，3 未就绪，4 在线但状态未知，5 离线且状态未知
     */
    public int getDeviceState() {
        Runtime runtime = getRuntime();
        String stat = runtime == null ? null : runtime.getStat();
        // Only away, open and nr map to fixed states. Any other stat, including null when runtime
        // is missing, falls back to 4 or 5 depending on whether the session is connected.
        if ("away".equals(stat)) {
            return 1;
        } else if ("open".equals(stat)) {
            return 2;
        } else if ("nr".equals(stat)) {
            return 3;
        }
        return isOnline() ? 4 : 5;
    }

    /**
     * 由各防区的状态汇总：旁路、报警、未就绪、未知
     */
    public ZoneState getZoneState() {
        ZoneState state = new ZoneState();
        int deviceState = getDeviceState();
        // away comes from the device state, not from the zones.
        state.setAway(deviceState == 1);
        // Flags are only ever switched on, so one bypass zone sets byPass, and several different
        // flags can be true together.
        for (Runtime.Zones zones : getDeviceZoneList()) {
            String stat = zones.getStat();
            if ("bypass".equals(stat)) {
                state.setByPass(true);
            } else if ("alarm".equals(stat)) {
                state.setAlarm(true);
            } else if ("nr".equals(stat)) {
                state.setUnReady(true);
            } else if ("open".equals(stat)) {
                state.setOpen(true);
            } else if (!"normal".equals(stat) && !"nm".equals(stat)) {
                state.setUnknown(true);
            }
        }
        return state;
    }

    /**
     * 防区列表：视频设备取 zones，报警主机取 z；编号取自键
     */
    public List<Runtime.Zones> getDeviceZoneList() {
        List<Runtime.Zones> list = new ArrayList<>();
        Runtime runtime = getRuntime();
        if (runtime == null) {
            return list;
        }
        // zones takes precedence over z when both exist, so an empty but present zones map hides
        // any z entries. Each entry's id is overwritten with its map key on the live runtime
        // object. The returned Zones are those runtime entries themselves, in map iteration order
        // and unsorted.
        if (runtime.getZones() != null) {
            for (Map.Entry<String, Runtime.Zones> entry : runtime.getZones().entrySet()) {
                entry.getValue().setId(entry.getKey());
                list.add(entry.getValue());
            }
        } else if (runtime.getZ() != null) {
            for (Map.Entry<String, Runtime.Z> entry : runtime.getZ().entrySet()) {
                // Zones is a non-static inner class of Runtime, so creating one needs runtime.new.
                // These objects are built fresh on every call, with z's status becoming the zone
                // stat.
                Runtime.Zones zones = runtime.new Zones();
                zones.setId(entry.getKey());
                zones.setName(entry.getValue().getName());
                zones.setStat(entry.getValue().getStatus());
                list.add(zones);
            }
        }
        return list;
    }

    public boolean hasZone() {
        // False when the runtime is missing or when the chosen zone map has no entries.
        return !getDeviceZoneList().isEmpty();
    }

    public String getSmokeSignal() {
        Runtime.Flags flags = getFlags();
        return flags == null ? null : flags.getSignal();
    }

    public String getSmokeVoltage() {
        Runtime.Flags flags = getFlags();
        return flags == null ? null : flags.getVoltage();
    }

    /**
     * 有线联网；未报告联网方式时按有线处理
     */
    public boolean isEthernet() {
        Runtime.Flags flags = getFlags();
        // Only a known value other than "eth", such as "4g", returns false; missing flags or a
        // missing netif count as wired.
        return flags == null || flags.getNetif() == null || "eth".equals(flags.getNetif());
    }

    /**
     * 有音频通道时可监听
     */
    public boolean ableListen() {
        Runtime runtime = getRuntime();
        if (runtime == null || runtime.getDevs() == null || runtime.getDevs().getAudios() == null) {
            return false;
        }
        // Any non-null audios whose string form is non-empty counts, so an empty JSON object,
        // which prints as "{}", also returns true; an empty string value returns false.
        return !TextUtils.isEmpty(runtime.getDevs().getAudios().toString());
    }

    /**
     * 视频通道号
     */
    public List<Integer> getVideoChannels() {
        Runtime.Video video = getVideo();
        if (video == null || video.getChannels() == null) {
            return new ArrayList<>();
        }
        // Returns a fresh ArrayList copy, so callers can modify it without touching the runtime
        // data.
        return new ArrayList<>(video.getChannels());
    }

    /**
     * 视频通道号（ArrayList，可放入 Intent）
     */
    public ArrayList<Integer> getChannelList() {
        // The cast holds because getVideoChannels returns an ArrayList on both of its paths.
        return (ArrayList<Integer>) getVideoChannels();
    }

    public boolean isDetVideo() {
        return VENDOR_DET.equals(getVendor());
    }

    public boolean isEZDevice() {
        return VENDOR_EZVIZ.equals(getVendor());
    }

    public boolean isHuaMaiDevice() {
        return VENDOR_HUAMAI.equals(getVendor());
    }

    public boolean isLorreNoDevice() {
        return VENDOR_LECHANGE.equals(getVendor());
    }

    public String getAccessToken() {
        Runtime.Video video = getVideo();
        return video == null ? null : video.getToken();
    }

    public String getAppKey() {
        Runtime.Video video = getVideo();
        return video == null ? null : video.getAppKey();
    }

    public String getEZDeviceSerial() {
        Runtime.Video video = getVideo();
        return video == null ? null : video.getSerial();
    }

    public boolean isEZEncrypt() {
        Runtime.Video video = getVideo();
        return video != null && video.isEncrypt();
    }

    /**
     * 萤石通道号：第一个视频通道，无通道时为 1
     */
    public int getEZChannelIndex() {
        List<Integer> channels = getVideoChannels();
        // For example, channels [3, 5] give 3; no video entry or no channels give 1.
        return channels.isEmpty() ? 1 : channels.get(0);
    }

    public String getLCDeviceId() {
        Runtime.Video video = getVideo();
        return video == null ? null : video.getDeviceId();
    }

    public String getLCAbility() {
        Runtime.Video video = getVideo();
        return video == null ? null : video.getAbility();
    }

    public String getHuaMaiDeviceSn() {
        Runtime.Video video = getVideo();
        return video == null ? null : video.getSerial();
    }

    public Runtime.Access getRuntimeAccess() {
        Runtime.Video video = getVideo();
        return video == null ? null : video.getAccess();
    }

    /**
     * 大华设备的视频通道：每个通道号一个 Channel，带设备的访问地址、账号，启用 P2P 时带 P2P 服务器
     */
    public List<Channel> getDHChannelList() {
        List<Channel> list = new ArrayList<>();
        Runtime.Access access = getRuntimeAccess();
        if (access == null) {
            return list;
        }
        // The P2P server is passed only when p2p is present and enabled; otherwise each Channel
        // gets null.
        String p2pServer = access.getP2p() != null && access.getP2p().isEnabled() ? access.getP2p().getServer() : null;
        // One Channel is made per channel number, all sharing the same access ip, port and
        // credentials; no access means an empty list even when channels exist.
        for (int channel : getVideoChannels()) {
            list.add(new Channel(channel, access.getIp(), access.getPort(), access.getUser(), access.getPass(), p2pServer));
        }
        return list;
    }

    private Map<String, Stream> getStreams() {
        // LinkedHashMap keeps the runtime map's iteration order, which later decides which stream
        // is found first.
        Map<String, Stream> streams = new LinkedHashMap<>();
        Runtime runtime = getRuntime();
        if (runtime == null || runtime.getStreams() == null) {
            return streams;
        }
        for (Map.Entry<String, Stream> entry : runtime.getStreams().entrySet()) {
            Stream stream = entry.getValue();
            // A stream without its own id takes the map key. This writes into the runtime Stream
            // itself, so the id remains after the call.
            if (stream.getStreamId() == null) {
                stream.setStreamId(entry.getKey());
            }
            streams.put(entry.getKey(), stream);
        }
        return streams;
    }

    private static String channelOf(Stream stream) {
        // The stream's channel name, such as "ch1", taken from dev.videos; null when the stream
        // has no dev.
        return stream.getDev() == null ? null : stream.getDev().getVideos();
    }

    /**
     * 探测器的视频通道，每个通道的流按模式（标清、高清、图片）排列，通道按编号排列
     */
    public List<VideoChannel> getVideoChannelList() {
        Map<String, VideoChannel> channels = new LinkedHashMap<>();
        for (Stream stream : getStreams().values()) {
            String name = channelOf(stream);
            // Streams without a channel name, and talk streams, are skipped.
            if (name == null || stream.getMode() == Stream.TALK) {
                continue;
            }
            VideoChannel channel = channels.get(name);
            if (channel == null) {
                channel = new VideoChannel(name, new ArrayList<Stream>());
                channels.put(name, channel);
            }
            // Insertion by mode: the new stream goes after every stream of equal or lower mode, so
            // equal modes keep arrival order. For example, existing modes [0, 2] and a new mode 1
            // give [0, 1, 2].
            int pos = 0;
            while (pos < channel.getStreamList().size() && channel.getStreamList().get(pos).getMode() <= stream.getMode()) {
                pos++;
            }
            channel.addStreamChannel(pos, stream);
        }
        List<VideoChannel> list = new ArrayList<>(channels.values());
        // Channel order comes from VideoChannel's natural ordering, not from stream order.
        Collections.sort(list);
        return list;
    }

    /**
     * 通道（如 "ch1"）是否在线：其编号在设备报告的视频通道中
     */
    public boolean checkChannelOnline(String channelName) {
        // The first two characters are skipped and the rest is parsed as the number. So "ch3"
        // tests channel 3, while "ch" or "chA" give false.
        if (channelName == null || channelName.length() <= 2) {
            return false;
        }
        try {
            return getVideoChannels().contains(Integer.parseInt(channelName.substring(2)));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 通道的实时流编号：标清优先，其次高清；没有时为 null
     */
    public String getRealStreamByChannel(int ch) {
        String real = null;
        for (Stream stream : getStreams().values()) {
            if (!("ch" + ch).equals(channelOf(stream))) {
                continue;
            }
            // An SD stream returns at once, while the first HD stream is only remembered. For
            // example, streams [HD a, SD b] give b, and [HD a, HD c] give a.
            if (stream.getMode() == Stream.SD) {
                return stream.getStreamId();
            }
            if (stream.getMode() == Stream.HD && real == null) {
                real = stream.getStreamId();
            }
        }
        return real;
    }

    /**
     * 对讲流：模式为 TALK 的流
     */
    public Stream getIntercomStream() {
        for (Stream stream : getStreams().values()) {
            // Returns the first TALK stream in runtime map order, or null; the channel is not
            // considered.
            if (stream.getMode() == Stream.TALK) {
                return stream;
            }
        }
        return null;
    }
}
