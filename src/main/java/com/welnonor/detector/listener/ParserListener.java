/*
 * Receives events from a stream parser such as CMSParser. These are codec detections with rate and
 * size, each parsed data block or index block, header fields once the header ends, parse errors,
 * end of stream, and each raw track line.
 */
package com.welnonor.detector.listener;

import com.welnonor.detector.entity.Error;

public interface ParserListener {

    void detectH264(int rate, int width, int height);
    void detectH265(int rate, int width, int height);
    void detectJpg(int rate, int width, int height);
    void detectAlaw(int rate);
    void onParserBlockData(String trackId, String codec, String timestamp, String format, int length, byte[] data, int blockOffset);
    void onParserIndex(int len, byte[] byteData);
    void onParserError(Error e);
    void onAfterParserHeader(String format, String baseTimestamp, long duration, long indexShift, long indexSize);
    void onEndOfParserStream(); // 流结束
    void onTrack(String track);

}
