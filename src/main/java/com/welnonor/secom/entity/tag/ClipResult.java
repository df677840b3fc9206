/*
 * Holds a decoded clip-by-tag answer: the clip list plus a map from stream id to Stream. Gson
 * leaves either field null when the JSON lacks it.
 */
package com.welnonor.secom.entity.tag;

import com.welnonor.secom.entity.Stream;

import java.util.List;
import java.util.Map;

/**
 * 按标签查询片段的结果: {"clips": [Clip, ...], "streams": {"&lt;stream id&gt;": Stream, ...}}.
 */
public class ClipResult {
    private List<Clip> clips;
    private Map<String, Stream> streams;

    public List<Clip> getClips() {
        return clips;
    }

    public Map<String, Stream> getStreams() {
        return streams;
    }
}
