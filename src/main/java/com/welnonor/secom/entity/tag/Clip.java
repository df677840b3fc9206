package com.welnonor.secom.entity.tag;

/**
 * CMS 片段, one entry of the "clips" list in the answer to {@code /cms/query-clip-by-tag}.
 * ts_from and ts_to are UTC times, fid is the file id to play.
 */
public class Clip {
    private String fid;
    private String stream;
    private String track;
    private String ts_from;
    private String ts_to;

    public String getFid() {
        return fid;
    }

    public String getStream() {
        return stream;
    }

    public String getTrack() {
        return track;
    }

    public String getTs_from() {
        return ts_from;
    }

    public String getTs_to() {
        return ts_to;
    }
}
