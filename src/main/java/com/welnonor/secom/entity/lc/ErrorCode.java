/*
 * Shared set of status codes in two groups. The first holds int codes for device, playback, sound,
 * talk, record and capture outcomes. The second holds string codes, each tagged through the
 * LorreNo annotation with the Chinese message that goes with it. As an interface, every field is
 * implicitly public, static and final, so other classes can implement it or name the constants
 * directly. A String constant equals another string only when every character matches, case
 * included.
 */
package com.welnonor.secom.entity.lc;

import com.welnonor.secom.frame.annotation.LorreNo;

//乐橙错误代码
//以及自定义的错误代码
public interface ErrorCode {

    /**
     * The int codes all lie between 32768 and 32850 and no two are equal, but the declaration
     * order is not the value order: DEVICE_MESSAGE (32768) comes after DEVICE_LOGIN_FAILED
     * (32769), and CAPTURE_SUCCEED (32816) is declared last.
     */
    int DEVICE_LOGIN_FAILED = 32769;//设备登录失败
    int DEVICE_MESSAGE = 32768;
    int OPERATION_FAILED = 32770; // 操作失败
    int PLAY_SUCCEED = 32771;//播放成功
    int PLAY_FAILED = 32772; // 播放失败

    int DEVICE_INFO_LOSS = 32773; // 设备信息丢失
    int PERMISSION_DENIED = 32774; //没有权限
    int DEVICE_OFFLINE = 32775; //设备离线
    int DEVICE_NOT_SUPPORT = 32784;//设备不支持
    int DEVICE_SD = 32785;
    int DEVICE_HD = 32786;
    int DEVICE_SSD = 32787;
    int VOICE_CLOSE = 32800; //声音：关闭本机播放声音
    int VOICE_OPEN = 32801;//声音：打开本机播放声音
    int VOICE = 32802;
    int TALK_CLOSE = 32832;//对讲：关闭本机的对讲
    int TALK_OPEN = 32833;//对讲：打开本机的对讲
    int RECORD_SUCCEED = 32848;//录制侧录成功
    int RECORD_FAILED = 32849; //录制侧录失败
    int RECORDING = 32850; //正在录制侧录
    int CAPTURE_SUCCEED = 32816; // 截图


    /*------------------乐橙错误代码------------------*/
    @LorreNo(message = "wifi密码错误")
    String LC_WIFI_PASSWORD_ERROR = "WF1002";
    /**
     * Every string constant from here on carries exactly one LorreNo message. Most codes are a
     * two-letter prefix plus four digits, such as TK1001 to TK1006, and codes with the same prefix
     * are not all declared together.
     */
    @LorreNo(message = "请求超时")
    String LC_REQUEST_TIMEOUT = "WF1001";
    @LorreNo(message = "非法token")
    String LC_TOKEN_ILLEGAL = "TK1003";
    @LorreNo(message = "token已过期或不存在，请重新获取")
    String LC_TOKEN_DATED = "TK1002";
    @LorreNo(message = "当前用户的手机号码还未跟您的应用绑定")
    String LC_PHONE_NOT_BINDING = "TK1004";
    @LorreNo(message = "绑定用户数量超出限制")
    String LC_BINGING_LIMIT = "TK1005";
    @LorreNo(message = "当前手机号码不是开发者账号的手机号码")
    String LC_PHONE_NOT_DEVELOPER = "TK1006";
    @LorreNo(message = "该视频直播不存在")
    String LC_VIDEO_BROADCAST_NOT_EXIST = "LV1002";
    @LorreNo(message = "该视频直播已存在")
    String LC_VIDEO_BROADCAST_EXIST = "LV1001";
    @LorreNo(message = "流量不足，请充值")
    String LC_LACK_OF_TRAFFIC = "LV1003";
    @LorreNo(message = "设备正忙，请稍后再试")
    String LC_DEVICE_BUSY = "DV1009";
    @LorreNo(message = "设备未添加，请先绑定设备")
    String LC_DEVICE_NOT_ADD = "DV1011";
    @LorreNo(message = "设备离线")
    String LC_DEVICE_OFFLINE = "DV1007";
    @LorreNo(message = "无需更新设备，设备已是最新版本")
    String LC_DEVICE_IS_LATEST = "DV1006";
    @LorreNo(message = "抓图请求过于频繁，请稍后再试")
    String LC_CAPTURE_OFTEN = "DV1010";
    @LorreNo(message = "绑定设备数量超出限制，请先解绑其他冗余设备")
    String LC_BINDING_COUNT_LIMIT = "DV1008";
    @LorreNo(message = "设备已被当前账号绑定")
    String LC_DEVICE_BINGDING_WITH_CURRENT_PHONE = "DV1003";
    @LorreNo(message = "设备验证码错误")
    String LC_CODE_ERROE = "DV1005";
    @LorreNo(message = "设备已被其他账号绑定")
    String LC_DEVICE_BINGDING_WITH_OTHER_PHONE = "DV1001";
    @LorreNo(message = "当前设备无默认云存储套餐")
    String LC_CLOUD_STORAGE_NONE = "ST1002";
    @LorreNo(message = "当前设备默认云存储套餐已到期")
    String LC_CLOUD_STORAGE_EXPIRED = "ST1001\t";
    @LorreNo(message = "当天调用接口次数已达上限")
    String LC_API_CALL_LIMIT = "OP1011";
    @LorreNo(message = "操作失败")
    String LC_OPERATION_FAILURE = "OP1001";
    @LorreNo(message = "签名异常")
    String LC_SIGNATURE_ABNORMAL = "SN1001";
    @LorreNo(message = "签名超时")
    String LC_SIGNATURE_TIMEOUT = "SN1002";
    @LorreNo(message = "签名参数错误")
    String LC_SIGNATURE_ERROR = "SN1003";
    @LorreNo(message = "验证码输入错误")
    String LC_ERROR_INPUT_ERROR = "SM1001";
    @LorreNo(message = "当天获取短信验证码次数已达上限")
    String LC_GET_CODE_LIMIT = "SM1005";
    @LorreNo(message = "短信发送过于频繁，请稍后再试")
    String LC_GET_MESSAGE_OFTEN = "SM1006";
    @LorreNo(message = "该手机号码对应的用户与您的应用已绑定")
    String LC_PHONE_ALREADY_BINDING = "TK1001";
    @LorreNo(message = "参数缺失，请确认参数是否有缺失")
    String LC_PARAMS_MISSING = "OP1002";
    @LorreNo(message = "参数取值不合法")
    String LC_PARAMS_ILLEGAL = "OP1003";
    @LorreNo(message = "SDK异常")
    String LC_SDK_ABNORMAL = "OP1006";
    @LorreNo(message = "无效的方法调用")
    String LC_INVALID_METHOD_CALL = "OP1007";
    @LorreNo(message = "appId为空")
    String LC_APPID_NULL = "OP1008";
    @LorreNo(message = "权限不足，无法执行此操作")
    String LC_PERMISSION_DENIED = "OP1009";
    @LorreNo(message = "应用被冻结")
    String LC_APP_FROZEN = "OP1010";
    @LorreNo(message = "安全码有误")
    String LC_SECURITY_WRONG = "TH1002";
    @LorreNo(message = "当前方法有误，不是透传接口方法")
    String LC_METHOD_WRONG = "TH1001";
    @LorreNo(message = "消息回调URL格式有误")
    String LC_RECALL_URL_WRONG = "TH1003";
    /**
     * LC_PALY_SUCCEED is the only string code made of a single digit, so it does not follow the
     * prefix-plus-four-digits form of the other codes.
     */
    @LorreNo(message = "播放成功")
    String LC_PALY_SUCCEED = "4";
    @LorreNo(message = "当前使用的云存储套餐不是默认云存储套餐")
    String LC_CLOUD_STORAGE_NOT_DEFAULT = "ST1003";
    @LorreNo(message = "云录像未找到")
    String LC_CLOUD_VIDEO_NOT_FOUND = "RC1001";
    @LorreNo(message = "设备已经自定义加密密钥")
    String LC_DEVICE_HAS_ENCRYP_KEY = "LV1004";


}
