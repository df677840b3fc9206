package com.welnonor.secom.entity;

import com.welnonor.secom.entity.detector.Meta;

/**
 * CMS 流, one value of the "streams" map in the answer to {@code /cms/query-clip-by-tag}.
 * timeline is the tid of the device the stream belongs to.
 */
public class Stream {
    private String timeline;
    private Meta meta;

    public String getTimeline() {
        return timeline;
    }

    public Meta getMeta() {
        return meta;
    }
}
