/*
 * Carries a stream's track description text plus talk and playback strings, and scans the track
 * text for the id of the first video or audio track. Both lookups split the text on ';' into
 * segments and pick the first segment that matches a codec marker. They split that segment on ','
 * and return everything after the first three characters of the first part that starts with "id".
 */
package com.welnonor.secom.entity;

import java.io.Serializable;

public class StreamMeta implements Serializable {
    //[id=0,codec=h264,width=1920,height=1080,fps=25];[id=0,codec=alaw,rate=8000]
    private String track;
    //流对讲
    private String talk;
    // 流回放
    private String playback;

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getTalk() {
        return talk;
    }

    public void setTalk(String talk) {
        this.talk = talk;
    }

    public String getPlayback() {
        return playback;
    }

    public void setPlayback(String playback) {
        this.playback = playback;
    }

    /**
     * 获取视频轨道ID
     * @return 视频轨道ID
     */
    public String getVideoTrackId() {
        if (this.track != null) {
            String[] tracks = this.track.split(";");
            for (String track : tracks) {
                if (track != null) {
                    // Any segment containing "264" or "265" counts as video; for the segment
                    // "id=1,codec=h265" the part "id=1" gives "1".
                    if (track.contains("264") || track.contains("265")) {
                        String[] children = track.split(",");
                        for (String child : children) {
                            if (child.startsWith("id")) {
                                return child.substring(3);
                            }
                        }
                    }
                }
            }
        }
        // Reached when track is null or when no matching segment has a part starting with "id"; a
        // matching segment without such a part does not stop the scan of later segments.
        return null;
    }

    /**
     * 获取音频轨道ID
     * @return 音频轨道ID
     */
    public String getAudioTrackId() {
        if (this.track != null) {
            String[] tracks = this.track.split(";");
            for (String track : tracks) {
                if (track != null) {
                    // Only segments containing "alaw" count as audio; a segment like
                    // "id=2,codec=alaw" yields "2".
                    if (track.contains("alaw")) {
                        String[] children = track.split(",");
                        for (String child : children) {
                            if (child.startsWith("id")) {
                                return child.substring(3);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "StreamMeta{" +
                "track='" + track + '\'' +
                ", talk='" + talk + '\'' +
                ", playback='" + playback + '\'' +
                '}';
    }
}
