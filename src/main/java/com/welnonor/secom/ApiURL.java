/*
 * Central table of network addresses kept as string constants. Full URLs point at outside
 * services. Bare paths start with a slash and carry no host, so whoever uses them must join them
 * to one. Some constants are built from others by concatenation, so changing a base value moves
 * every constant derived from it.
 */
package com.welnonor.secom;

/**
 * 接口请求进行统一管理
 */

public class ApiURL {

	public static final String API_HOST = "https://api.provider.example/opid2host"; // 获取服务器地址
	/**
	 * Differs from API_APP_VERSION only in the model query value.
	 */
	public static final String API_APP_VERSION = "http://download.provider.example/api/get-last-version?model=cn0903&level=alpha"; // 检测app升级
	public static final String API_APP_VERSION_SECOM = "http://download.provider.example/api/get-last-version?model=cn0906&level=alpha"; // 检测app升级
	/**
	 * Only API_CRASH is built from this base. The register and suggest URLs below repeat the host
	 * as literals, so changing it here does not move them.
	 */
	public final static String API_JY_HOST = "https://cos.vendor.example:8443";
	public final static String API_CRASH = API_JY_HOST + "/log/crash";

	public final static String USER_AGREEMENT = "http://pub.provider.example/apple/app-eula.html";
	public final static String USER_AGREEMENT_SECOM = "http://pub.provider.example/apple/secom-eula.html";
	public final static String PRIVACY_POLICY = "http://pub.provider.example/apple/app-privacy.html";

	/**
	 * Uses a different host and port from the two version checks above.
	 */
	public static final String GET_VERSION = "http://app.vendor-cc.example:2000/api/get_last_version";

	// 视频对讲
	public static final String TALK_REQUEST = "/talk/request";

	// 任务
	public static final String URL_TASK_LIST = "/task/list";

	// 家庭防卫
	public static final String LINKAGE_CONFIGURE_QUERY = "/als/config/query";  //联动设置查询

	// 流服务器
	public static final String GET_STREAM_SERVER = "/sys/get-profile?keys=fs1;fs2";

	/**
	 * Same path as GET_STREAM_SERVER, but without the keys query.
	 */
	public static final String GET_USER_PROFILE = "/sys/get-profile";

	public static final String STREAM_CONTROL = "/stream/control";

    public static final String USER_SET_PROFILE = "/user/set-profile";

    public static final String USER_SET_PASSWORD = "/user/set-password";

	public final static String GET_NEWS_INFO = "/get_news_info"; // 获取新闻信息

	public final static String GET_SERVER_INFO = "/get_server_info"; // 获取服务器地址信息

	public final static String GET_SLIDE_INFO = "/get_slideshow_info"; // 获取轮播图地址信息

	/**
	 * Cms URL
	 */
	public static final String CMS_RECORD_QUERY = "/record/query-by-time-range";
	public static final String QUERY_CLIP_BY_TAG = "/cms/query-clip-by-tag";
	/**
	 * CMS paths are host-less like the others and need a base from the caller.
	 */
	public static final String STREAM_CMS_STATUS = "/cms/status";

	/**
	 * LC URL
	 */
	public static final String LC = "https://openapi.lorreno.cn:443/openapi";

	/**
	 * Every constant in this group is the LC base plus a path, so the base alone sets the scheme,
	 * host and port.
	 */
	public static final String LC_ACCESS_TOKEN = LC + "/accessToken"; // 获取AccessToken 接口地址

	public static final String LC_USER_BIND = LC + "/userBindSms"; // 新用户绑定

	public static final String LC_USER_TOKEN = LC + "/userToken"; //   获取乐橙账号的access token信息

	public static final String LC_DEVICE_LIST = LC + "/deviceList"; // 获取乐橙账号下设备列表

	public static final String LC_GROUP_DEVICE_LIST = LC + "/groupDeviceList"; // 获取乐橙账号下设备列表

	public static final String LC_CAPTURE_PICTURE = LC + "/setDeviceSnap"; // 远程抓拍


	/**
	 * Ezviz URL
	 */
	public static final String EZ = "https://open.ys7.com/api";

	/**
	 * Same pattern as the LC group, built on the EZ base.
	 */
	public static final String EZ_ACCESS_TOKEN = EZ + "/lapp/token/get";

	public static final String EZ_ACCESS_DEVICE_LIST = EZ + "/lapp/device/list";

	public static final String EZ_ACCESS_CAMERA_LIST = EZ + "/lapp/camera/list";

	/**
	 * 查询联动规则
	 */
	public static final String QUERY_LINKAGE_RULES = "/als/config/query";

	/**
	 * 后台维修上报
	 */
	public static final String REPAIR_UPLOAD_REPORT = "/acw/report";

	/**
	 * 查询服务端账号
	 */
	public static final String QUERY_USER_INFO = "/acw/query";

	/**
	 * 用户注册
	 */
	public static final String APP_USER_REGISTER = "https://cos.vendor.example:8443/appuser/register";

	/**
	 * 建议系统相关接口
	 */
	public static final String APP_SUGGEST_NEW = "https://cos.vendor.example:8443/suggest/new";
	/**
	 * Like APP_USER_REGISTER, these spell out the full host rather than using API_JY_HOST.
	 */
	public static final String APP_SUGGEST_LIST = "https://cos.vendor.example:8443/suggest/list";
	public static final String APP_SUGGEST_REPLY = "https://cos.vendor.example:8443/suggest/reply";
	public static final String APP_SUGGEST_CLOSE = "https://cos.vendor.example:8443/suggest/close";
	public static final String APP_SUGGEST_EVALUATE = "https://cos.vendor.example:8443/suggest/evaluate";

	/**
	 * Derived from QUERY_USER_INFO, so a change to that path also changes this one.
	 */
	public static final String QUERY_USER_LIST = QUERY_USER_INFO + "?type=searchclient";

	/**
	 * 历史消息
	 */
	public static final String GET_HISTORY_MESSAGE = "/message/last?of=";

	public static final String GET_HISTORY_MESSAGE_OLD = "/get_msg_of";

	public static final String MESSAGE_ALARM = "/message/last-alarm";

	/**
	 * Same path as GET_HISTORY_MESSAGE without its trailing "?of=" query; with that one, the
	 * caller must append the value.
	 */
	public static final String DEVICE_GET_HISTORY_MESSAGE = "/message/last";

	/**
	 * 视频流推送
	 */
	public static final String STREAM_PUSH = "/h264stream/push";
	/**
	 * A stop path under jpgstream, unlike STREAM_PUSH, which pushes under h264stream.
	 */
	public static final String STREAM_BACK_PUSH = "/jpgstream/stop";

	/**
	 * 门锁api
	 */
	public static final String LOCK_REGISTER = "/lock/register";
	/**
	 * Lock operations share the /lock prefix, and read-only queries sit one level deeper under
	 * /lock/query.
	 */
	public static final String LOCK_AUTHORIZE = "/lock/authorize";
	public static final String LOCK_UNAUTHORIZE = "/lock/unauthorize";
	public static final String LOCK_BIND = "/lock/bind";
	public static final String LOCK_UNBIND = "/lock/unbind";
	public static final String LOCK_DELETE = "/lock/delete";
	public static final String LOCK_CONTROL = "/lock/control";
	public static final String GET_LOCK_LIST = "/lock/list";
	public static final String GET_LOCK_LOG = "/lock/query/log";
	public static final String GET_LOCK_STATUS = "/lock/query/status";
	public static final String LOCK_AUTHORIZE_LOG = "/lock/query/authlog";
	public static final String LOCK_UPDATE = "/lock/updatekey";
	/**
	 * Password updates use their own path, separate from the key update above.
	 */
	public static final String LOCK_UPDATE_PASSWORD = "/lock/updatepwd";
}
