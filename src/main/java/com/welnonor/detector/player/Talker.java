/*
 * Pushes microphone audio to a stream: init sets server, token and listener, open starts a
 * session, close ends it, and release frees resources.
 */
package com.welnonor.detector.player;

import com.welnonor.detector.listener.OnTalkerListener;

/**
 * 对讲：采集麦克风声音，编码后推送到流服务器。
 */
public interface Talker {

    void init(String server, String token, OnTalkerListener onTalkerListener);

    /**
     * true：推送的声音作为流本身的数据源（其他人拉这个流即可听到）；false（默认）：推给流所属设备对讲。
     */
    void isSource(boolean source);

    void open(String streamId);

    void close();

    void release();
}
