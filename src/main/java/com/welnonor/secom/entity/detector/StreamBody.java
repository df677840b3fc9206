/*
 * Groups the stream-related parts of a reply, a StreamInfo, a StreamTimeline and a list of Chunk
 * entries, each stored and returned as given and printed together by toString.
 */
package com.welnonor.secom.entity.detector;

import java.io.Serializable;
import java.util.List;

/**
 * 流信息
 */
public class StreamBody implements Serializable {
    private StreamInfo stream;

    private StreamTimeline timeline;

    private List<Chunk> chunks;

    public StreamInfo getStream() {
        return stream;
    }

    public void setStream(StreamInfo stream) {
        this.stream = stream;
    }

    public StreamTimeline getTimeline() {
        return timeline;
    }

    public void setTimeline(StreamTimeline timeline) {
        this.timeline = timeline;
    }

    public List<Chunk> getChunks() {
        return chunks;
    }

    /**
     * The list reference is kept as passed, so later changes the caller makes to it show through
     * getChunks.
     */
    public void setChunks(List<Chunk> chunks) {
        this.chunks = chunks;
    }

    @Override
    public String toString() {
        return "StreamBody{" +
                "stream=" + stream +
                ", timeline=" + timeline +
                ", chunks=" + chunks +
                '}';
    }
}
