/*
 * Holds fixed audio-recording settings and connection timeouts as static constants; at 8000 Hz,
 * each 960-sample frame spans 120 ms.
 */
package com.welnonor.detector.entity;

public class Constant {
    public static final int AUDIO_SIZE = 960; // 录音样本每帧数量
    public static final int SAMPLE_RATE_IN_HZ = 8000; // 录音采样率，单位：Hz
    public static final int CHANNEL_CONFIG = 2; // 录音声道
    public static final int AUDIO_FORMAT = 2; // 录音的音频数据格式
    public static final int CONNECT_TIMEOUT = 14000; // 连接超时时间
    public static final int READ_TIMEOUT = 10000; // 服务端响应超时时间
}
