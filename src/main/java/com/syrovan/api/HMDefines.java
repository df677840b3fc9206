/*
 * Plain data holders and integer code tables for the device SDK's Java side. The constant groups
 * give names to codes for encodings, stream kinds, playback and search modes, PTZ actions, Wi-Fi
 * settings, roles and connection modes. The classes with public fields carry request parameters
 * into calls and carry results out, and AlarmInfo, PushInfo, LanSearchInfo and OSDInfo reach
 * callers through the HMCallback interfaces. None of these classes has behaviour: a caller fills a
 * parameter object, passes it on, and reads fields from what comes back. Codes are plain ints, so
 * the compiler cannot stop a value from one table landing in a field meant for another.
 */
package com.syrovan.api;

import android.graphics.Bitmap;

/**
 * Every nested class is static, so a holder such as new HMDefines.OpenVideoParam() needs no outer
 * instance. The holders declare no constructors or initialisers, so every int starts at 0, every
 * boolean at false, and every String or Bitmap at null until set. Equal names do not mean equal
 * values: CodeStream.STREAM_NONE is -1 but VideoStream.STREAM_NONE is 0. ConnectMode is a bit set,
 * so CONN_MODE_DEFAULT 7 equals 1 | 2 | 4. The deprecated ConnectPolicy counts 0 to 4 instead, so
 * its NVS code 3 is not ConnectMode's NVS code 4.
 */
public class HMDefines {
    /** SDK成功码 */
    public static final int HMEC_OK = 0;

    /**
     * 视频编码方式
     *
     */
    public static final class VideoEncode {
        /**
         * These video codes are not consecutive: MPEG4 is 0 and H264 is 4. A value read from
         * OpenVideoRes.videoEncode must be compared with the constants, not used to index a
         * two-entry table.
         */
        public static final int VIDEO_ENCODE_MPEG4 = 0;
        /**
         * Any value other than 0 or 4 matches neither constant, so a switch over these codes needs
         * a default branch.
         */
        public static final int VIDEO_ENCODE_H264 = 4;
    }

    /**
     * 音频编码方式
     *
     */
    public static final class AudioEncode {
        /**
         * Unlike the video codes, the audio codes run 0, 1, 2 with no gaps.
         */
        public static final int AUDIO_ENCODE_PCMS8 = 0;
        public static final int AUDIO_ENCODE_ARM = 1;
        /** SPEEX编码 */
        public static final int AUDIO_ENCODE_SPEEX = 2;
    }

    /**
     * 打开语音对讲参数
     *
     */
    public static final class OpenTalkParam {
        /**
         * 通道号
         */
        public int channel;
        /**
         * 音频编码方式
         */
        public int audioEncode;
        /**
         * 音频通道
         */
        public int audioChannel;
        /**
         * 采样
         */
        public int sample;
    }

    /**
     * 打开音频参数
     *
     */
    public static final class OpenAudioParam {
        /**
         * 通道号
         */
        public int channel;
    }

    /**
     * 打开音频返回值
     *
     */
    public static final class OpenAudioRes {
        /**
         * 通道号
         */
        public int channel;
        /**
         * 音频编码方式
         */
        public int audioEncode;
        public int audioChannel;
        /**
         * 采样率
         */
        public int sample;
    }

    /**
     * 打开视频参数
     *
     */
    public static final class OpenVideoParam {
        /**
         * 通道号
         */
        public int channel;
        /**
         * 码流类型
         */
        public int codeStream;
        /**
         * 图像类型
         */
        public int videoType;
    }

    /**
     * 打开视频返回值
     *
     */
    public static final class OpenVideoRes {
        /**
         * 通道号
         */
        public int channel;
        /**
         * 视频编码格式, 参阅VideoEncode结构体
         */
        public int videoEncode;
        /**
         * 帧率
         */
        public int fps;
        /**
         * 视频高度
         */
        public int imageHeight;
        /**
         * 视频宽度
         */
        public int imageWidth;
        /**
         * 基准时间
         */
        public long basetime;
    }

    /**
     * 码流类型
     *
     */
    public static final class CodeStream {
        /** 无效码流 */
        public static final int STREAM_NONE = -1;
        /** 超清码流 */
        public static final int ULTRA_HD_STREAM = 0;
        /** 主码流 */
        public static final int MAIN_STREAM = 1;
        /** 副码流 */
        public static final int SEC_STREAM = 2;
    }

    /**
     * 视频流类型
     *
     */
    public static final class VideoStream {
        /** 无效视频流 */
        public static final int STREAM_NONE = 0;
        /** 实时视频 */
        public static final int REAL_STREAM = 1;
        /** 预录视频 */
        public static final int PRERECORD_STREAM = 2;
    }

    /**
     * 用户信息
     *
     */
    public static final class UserInfo {
        /**
         * Account details as plain fields. regDate and lastLoginDate are Strings, so any parsing
         * or ordering of those dates is up to the reader.
         */
        public int actor;
        public String regDate;
        public String mobile;
        public String tel;
        public String address;
        public int id;
        public String nickName;
        public String email;
        public String roles1;
        public String roles2;
        public boolean emailValid;
        public String lastLoginDate;
        public String name;
        /**
         * This flag is an int while useAlarmService below is a boolean, so the two are read
         * differently: the int is compared with a value, and the boolean is tested directly.
         */
        public int useTransferService;
        public boolean useAlarmService;
    }

    /**
     * 推送信息
     *
     */
    public static final class PushInfo {
        /**
         * Filled for PushCallback.onPush, which passes it together with the session handle.
         */
        public int channel;
        public String sn;
        public String message;
        public String reserve;
    }

    /**
     * download .hmv 文件参数
     *
     */
    public static final class DownloadHmvParam {
        /**
         * The fields are read together to describe one .hmv file request. A default-built object
         * has a null fileName and zeroes elsewhere.
         */
        public String fileName;
        /**
         * An int offset, like DownloadHmvRes.fileSize, tops out at Integer.MAX_VALUE
         * (2,147,483,647 bytes, just under 2 GiB), so larger files cannot be addressed through
         * these fields.
         */
        public int offset;
        public int channel;
        public int model;
    }

    /**
     * download.hmv 文件的返回值
     */
    public static final class DownloadHmvRes {
        public int fileSize;
        /**
         * The digest is held as a String, not as raw bytes. To check it, compare it with the text
         * form of a locally computed digest.
         */
        public String md5;
    }


    /**
     * 局域网搜索信息
     *
     */
    public static final class LanSearchInfo {
        /**
         * 设备类型
         */
        public String type;
        /**
         * 设备通道的名称
         */
        public String channelName;
        /**
         * 设备名称
         */
        public String name;
        /**
         * IP
         */
        public String ip;
        /**
         * 唯一号
         */
        public String sn;
        /**
         * MAC地址
         */
        public String macAddress;
        /**
        * WiFi MAC地址
        */
        public String wifiMacAddress;
        /**
         * 版本
         */
        public String version;
        /**
         * 批号
         */
        public String lot;
        /**
         * 设备的登陆信息
         */
        public String loginKey;
        /**
         * 局域网端口
         */
        public int port;
        /**
         * 监听http的地址
         */
        public String httpAddr;
        /**
         * 通道的个数
         */
        public int channelCount;
        /**
         * UPNP的状态
         */
        public String upnpStatus;
        /**
         * 局域网状态
         */
        public int ipStatus;
        /**
         * 更新状态
         */
        public int updateStatus;
    }

    /**
     * 局域网搜索模式
     *
     */
    public static final class LanSearchMode {
        /**
         * 无效模式
         */
        public static final int LAN_SEARCH_MODE_NONE = 0;
        /**
         * 广播
         */
        public static final int LAN_SEARCH_MODE_BC = 1;
        /**
         * 多播
         */
        public static final int LAN_SEARCH_MODE_MC = 2;
    }

    /**
     * 本地录像播放返回信息
     *
     */
    public static final class LocalPlaybackRes {
        /**
         * This is the only field in the result, so the recording length is all a local playback
         * start reports back.
         */
        public int recordLength;
    }

    /**
     * 远程录像查询返回类型
     *
     */
    public static final class RemoteVideoRecordType {
        /**
         * Record types 1, 2 and 4 are distinct single bits. An OR such as 1 | 4 = 5 therefore
         * splits back into manual plus timer with no ambiguity, while 0 carries no bit at all.
         */
        public static final int REMOTE_VIDEO_RECORD_TYPE_NONE = 0;
        /**
         * 手动录像
         */
        public static final int REMOTE_VIDEO_RECORD_TYPE_MANUAL = 1;
        /**
         * 报警录像
         */
        public static final int REMOTE_VIDEO_RECORD_TYPE_ALARM = 2;
        /**
         * 定时录像
         */
        public static final int REMOTE_VIDEO_RECORD_TYPE_TIMER = 4;
    }

    /**
     * 远程回放请求的模式
     *
     */
    public static final class RemotePlaybackMode {
        /**
         * Unlike the record types, playback modes count 0 to 3 instead of using bits, so only one
         * mode can be given per request.
         */
        public static final int REMOTE_PLAYBACK_MODE_NONE = 0;
        /**
         * 按录像文件名回放
         */
        public static final int REMOTE_PLAYBACK_MODE_FILE_NAME = 1;
        /**
         * 按录像时间回放
         */
        public static final int REMOTE_PLAYBACK_MODE_TIME = 2;
        /**
         * 按照报警时间key回放
         */
        public static final int REMOTE_PLAYBACK_MODE_ALARM_KEY = 3;
    }

    /**
     * 远程回放的参数
     *
     */
    public static final class RemotePlaybackParm {
        public String fileName;
        public int channel;
        public int playbackMode;
        public String key;
        /**
         * Times are longs here, while RemoteFileInfo and RemoteFindFileParam carry times as
         * Strings. Values must be converted when passed between them.
         */
        public long startTime;
        public long stopTime;
        /**
         * playbackTime is an int while startTime and stopTime are longs, so it cannot hold a value
         * of their full range.
         */
        public int playbackTime;
        public int frameType;
    }

    /**
     * 远程回放的返回信息
     *
     */
    public static final class RemotePlaybackRes {
        /**
         * The video part covers format, size and frame rate, and the audio part covers sample,
         * channel and format. All are ints that start at 0 until filled.
         */
        public int videoFormat;
        public int videoWidth;
        public int videoHeight;
        public int videoFps;
        public int continuousTime;
        public int audioSample;
        public int audioChannel;
        public int audioFormat;
    }

    /**
     * 云台控制
     *
     */
    public static final class PtzCommand {
        /**
         * Action codes skip 5 and 6, so 1 to 14 is not a dense range. Validate a command against
         * the named constants rather than by bounds.
         */
        public static final int PTZ_COMMAND_INVALID = 0;
        /** 转动 */
        public static final int PTZACT_UP = 1;
        public static final int PTZACT_LEFT = 2;
        public static final int PTZACT_DOWN = 3;
        public static final int PTZACT_RIGHT = 4;
        /** 调焦 */
        public static final int PTZACT_FOCUSUP = 7;
        /**
         * From 7 upward the codes come in opposite pairs: focus up/down 7 and 8, zoom in/out 9 and
         * 10, aperture small/big 11 and 12, light on/off 13 and 14. In each pair the second code
         * is the first plus one.
         */
        public static final int PTZACT_FOCUSDOWN = 8;
        public static final int PTZACT_ZOOMIN = 9;
        public static final int PTZACT_ZOOMOUT = 10;
        /** 光圈 */
        public static final int PTZACT_APTSMALL = 11;
        public static final int PTZACT_APTBIG = 12;
        /** 灯光 */
        public static final int PTZACT_LIGHTON = 13;
        public static final int PTZACT_LIGHTOFF = 14;
    }

    /**
     * 报警信息
     */
    public static final class AlarmInfo {
        /**
         * Filled for AlarmCallback.onAlarm, which passes it with the session handle. The event
         * time is a String, so the format it arrives in is all the reader gets.
         */
        public int alarmType;
        public int alarmDevType;
        public int channel;
        public String sn;
        public String deviceName;
        public int areaId;
        public String happendTime;
        public String key;
        public String content;
    }

    /**
     * 远程录像文件信息
     *
     */
    public static final class RemoteFileInfo {
        /**
         * Times here are Strings while RemotePlaybackParm takes longs, so a file found by a search
         * needs its times converted before it is played back by time.
         */
        public int recordType;
        public String fileName;
        public String startTime;
        public String stopTime;
    }

    /**
     * 远程录像查询方式
     */
    public static final class RemoteFindFileMODE {
        /** 无效模式 */
        public static final int REMOTE_FIND_FILE_MODE_NONE = 0;
        /** 时间查询*/
        public static final int REMOTE_FIND_FILE_TIME = 1;
        /** 月查询 */
        public static final int REMOTE_FIND_FILE_MONTH = 2;
    }

    /**
     * 远程录像查询参数
     *
     */
    public static final class RemoteFindFileParam {
        /**
         * Times and month are Strings. This class fixes no format, so they must match whatever the
         * receiving call expects.
         */
        public String startTime;
        public String stopTime;
        public String month;
        public int channel;
        public int recordType;
        /**
         * A default object has searchMode 0, which is RemoteFindFileMODE's "none" value, so it
         * must be set before use.
         */
        public int searchMode;
    }

    /**
     * 通道信息
     *
     */
    public static final class ChannelInfo {
        /**
         * 名称
         */
        public String name;
        /**
         * 通道
         */
        public int index;
        /**
         * 状态
         */
        public int status;
    }

    /**
     * 登录服务器
     *
     */
    public static final class LoginServerInfo {
        /**
         * 服务器IP地址
         */
        public String ip;
        /**
         * 服务器端口
         */
        public short port;
        /**
         * 用户名
         */
        public String user;
        /**
         * 密码
         */
        public String password;
        /**
         * 设备型号
         */
        public String model;
        /**
         * 固件版本
         */
        public String version;
    }

    /**
     * 系统通知信息
     *
     */
    public static final class SysNotificationInfo {
        /**
         * The field name ImageUrl is capitalised, unlike the other fields here. Java names are
         * case-sensitive, so code must spell it exactly.
         */
        public String time;
        public String content;
        public String title;
        public String ImageUrl;
    }

    /**
     * 报警历史信息
     *
     */
    public static final class AlarmHistoryInfo {
        /**
         * id is a String here but an int in UserInfo, so the two kinds of id cannot be compared
         * directly.
         */
        public String sn;
        public int state;
        public String devicename;
        public int itemState;
        public String ImageUrl;
        public String time;
        public String content;
        public String id;
    }

    /**
     * 分享设备信息
     *
     */
    public static final class ShareDeviceInfo {
        /**
         * A share entry reduced to three Strings. All are null until filled.
         */
        public String content;
        public String tag;
        public String guid;
    }

    /**
     * 设备网络类型
     *
     */
    public static final class NetworkType {
        /**
         * 设备热点
         */
        public static final int NETWORK_TYPE_AP = 1;
        /**
         * 外部热点
         */
        public static final int NETWORK_TYPE_STA = 2;
    }

    /**
     * 设备wifi认证模式
     *
     */
    public static final class AuthMode {

        /**
         * Auth modes start at 1, so the 0 in a freshly built WifiConfig.authMode matches none of
         * them.
         */
        public static final int AUTH_MODE_OPEN = 1;
        public static final int AUTH_MODE_WEP = 2;
        public static final int AUTH_MODE_WPA_PSK = 3;
        public static final int AUTH_MODE_WPA2_PSK = 4;
    }

    /**
     * 设备WiFi加密
     *
     */
    public static final class EncryType {
        /**
         * Encryption types also start at 1, so a default encryType of 0 is not a defined type.
         */
        public static final int ENCRY_TYPE_WEP64 = 1;
        public static final int ENCRY_TYPE_WEP128 = 2;
        public static final int ENCRY_TYPE_TKIP = 3;
        public static final int ENCRY_TYPE_AES = 4;
    }

    /**
     * networkType, authMode and encryType all default to 0, which none of NetworkType, AuthMode or
     * EncryType defines. Each must be set explicitly before the config is used.
     */
    public static final class WifiConfig {
        public int networkType;
        public String wapName;
        public String wapPwd;
        public int authMode;
        public int encryType;
        /** 密码类型 */
        public int keyType;
    }

    /**
     * 节点统计
     *
     */
    public static final class NodeCount {
        /**
         * Nothing here enforces onlineCount <= totalCount. Both are plain ints filled
         * independently.
         */
        public int totalCount;
        public int onlineCount;
    }

    /**
     * 通道能力
     *
     */
    public static final class ChannelCapacity {
        /**
         * Support flags are ints, not booleans, so test them by comparing with a value rather than
         * using them as conditions.
         */
        public int ptzSupport;
        public int talkSupport;
        public int audioSupport;
        public String videoName;
        public int audioChannel;
        public int audioCodeType;
        public int audioSample;
        public int videoSupport;
        public String channelName;

    }

    /**
     * 升级的进度
     *
     */
    public static final class UpgradeProgress {
        /**
         * Progress, status and error code arrive together. A default object reads 0 for all three.
         */
        public int errorCode;
        public int progress;
        public int status;
    }

    /**
     * 客户端升级信息
     *
     */
    public static final class APKUpgradeInfo {
        /**
         * Release details for a client package. Dates and the version are Strings, and forceUpdate
         * is the only boolean.
         */
        public String releaseNotes;
        public String packageName;
        public int importance;
        public String message;
        public String releaseDate;
        public String license;
        public boolean forceUpdate;
        /**
         * Because the version is a String, compareTo orders it as text: "10" sorts before "9", so
         * numeric comparison needs parsing first.
         */
        public String packageVersion;
        public int packageType;
        public String downloadpath;
    }

    /**
     * 设备系统信息
     *
     */
    public static final class DeviceSystemInfo {
        /**
         * Both version fields are Strings, so the same text-ordering caveat as
         * APKUpgradeInfo.packageVersion applies.
         */
        public String hardVersion;
        public String sn;
        public String softVersion;
    }

    /**
     * 设备的硬件信息
     *
     */
    public static final class DeviceInfo {
        /**
         * 设备名称
         */
        public String devName;
        /**
         * 设备Id
         */
        public int deviceId;
        /** 
         * 设备类型
         *
         */
        public String devType;
        /**
         * 通道总数
         */
        public int totalChannel;
        /**
         * 序列号
         */
        public String sn;
        /**
         * 报警输入个数
         */
        public int alramInCount;
        /**
         * 报警输出个数
         */
        public int alarmOutCount;
        /**
         * 温湿度传感器个数
         */
        public int sensorCount;
        /**
        * 是否支持第三码流
        */
        public int supportThirdStream;
    }

    /**
     * OSD信息
     *
     */
    public static final class OSDInfo {
        /**
         * Filled for OSDCallback.onGetOSD. The position, colour and font size fields are ints, and
         * the text is in context.
         */
        public int position_x;
        public int position_y;
        public int text_color;
        public String font_name;
        public int font_heigth;
        public int font_width;
        public boolean isShow;
        public String context;
    }

    /**
     * 升级系统信息
     *
     */
    public static final class UpgradeSystemInfo {
        /**
         * ifUpgrade is the only yes/no field; version and releaseDate are Strings.
         */
        public String releaseNotes;
        public String releaseDate;
        public String version;
        public boolean ifUpgrade;
    }

    /**
     * 分享用户角色
     *
     */
    public static final class UserRole {
        /**
         * 游客模式
         */
        public static final int USER_ROLE_VISITOR = 0;
        /**
         * 监视模式
         */
        public static final int USER_ROLE_WATCHER = 1;
        /**
         * 操作模式
         */
        public static final int USER_ROLE_OPERATOR = 2;
        /**
         * 管理员模式
         */
        public static final int USER_ROLE_ADMINISTRATOR = 3;
    }

    /**
     * 设备连接模式
     *
     */
    public static final class ConnectMode {
        /**
         * 无
         */
        public static final int CONN_MODE_NONE = 0;
        /**
         * 局域网直连
         */
        public static final int CONN_MODE_DIRECT = 1;
        /**
         * 外网穿透
         */
        public static final int CONN_MODE_NAT = 2;
        /**
         * Nvs服务器中转
         */
        public static final int CONN_MODE_NVS = 4;
        /**
         * 默认模式
         */
        public static final int CONN_MODE_DEFAULT = 7;
    }

    /**
     * 设备连接策略
     */
    @Deprecated
    public static final class ConnectPolicy {
        /**
         * 无
         */
        public static final int CONN_POLICY_NONE = 0;
        /**
         * 局域网直连
         */
        public static final int CONN_POLICY_DIRECT = 1;
        /**
         * 外网穿透连接
         */
        public static final int CONN_POLICY_NAT = 2;
        /** NVS 服务器中转*/
        public static final int CONN_POLICY_NVS = 3;
        /** 默认策略 */
        public static final int CONN_POLICY_DEFAULT = 4;
    }

    /**
     * 设备推送令牌
     *
     */
    public static final class DeviceToken {
        /** 设备类型 */
        public int deviceType;
        /**
         * Mostly Strings, with times held as text. serverPort is an int, unlike
         * LoginServerInfo.port, which is a short.
         */
        public String userName;
        public String deviceToken;
        public int status;
        public String sn;
        public String startTime;
        public String serverAddr;
        public String timestamp;
        public int serverPort;
        public String endTime;
        public int forAll;
        public String key;
        public String sound;
    }

    /** 
     * 设备节点信息类型 
     *
     */
    public static final class NodeTypeInfo {
        /**
         * Node types count 0 to 4 and are not bits, so a node has exactly one type.
         */
        public static final int NODE_TYPE_NONE = 0;
        public static final int NODE_TYPE_DEVICE = 1;
        public static final int NODE_TYPE_DVS = 2;
        public static final int NODE_TYPE_GROUP = 3;
        public static final int NODE_TYPE_CHANNEL = 4;
    }

    /**
     * 分享设备视图
     *
     */
    public static final class LiveDeviceInfo {
        /**
         * channel is a String here while ChannelInfo.index is an int.
         */
        public String sn;
        public String channel;
        public int isShare;
        public String description;
        public String deviceName;
        public int upgradeState;
        /**
         * A Bitmap holds a decoded image in memory, so a list of these objects keeps every
         * snapshot alive for as long as the list is reachable.
         */
        public Bitmap snapShot;
        public String id;
        public boolean isOnline;
        public String loginKey;
        public String uri;
        public String imageUrl;
    }

    /** 设备隐私设置返回值
     *
     */
    public static final class PrivacySet {
        /**
         * Zero means off, not unknown; unknown is -1. A value defaulting to 0 would therefore read
         * as privacy off.
         */
        public static final int PRIVACY_NONE = -1;
        public static final int PRIVACY_SET_OFF = 0;
        public static final int PRIVACY_SET_ON = 1;
    }
}
