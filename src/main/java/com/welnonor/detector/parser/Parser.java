/*
 * Contract for a chunked byte-stream parser: set a listener, reset before feeding data through
 * parser, then stop, clear or release it.
 */
package com.welnonor.detector.parser;

import com.welnonor.detector.listener.ParserListener;

public interface Parser {

    void setParserListener(ParserListener listener);
    void reset();
    void stopParser(); // 停止解析（不清空Buffer）
    void clearCache(); // 清空数据
    void stop();
    void release();
    void parser(byte[] data);
}
