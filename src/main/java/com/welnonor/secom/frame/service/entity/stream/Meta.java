/*
 * Holds the track, talk and playback description strings for a stream and picks video and audio
 * track ids out of the track string. The track string is a semicolon-separated list of entries,
 * and each entry is a comma-separated list of properties.
 */
package com.welnonor.secom.frame.service.entity.stream;

import java.io.Serializable;

public class Meta implements Serializable {
    private String track;
    private String talk;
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
     * Scans the entries in order and takes the first one containing "264" or "265" anywhere that
     * also has a property starting with "id". An entry without such a property is skipped, and
     * null is returned if none qualifies.
     */
    public String getVideoTrackId() {
        if (track != null) {
            String[] tracks = track.split(";");
            for (String track : tracks) {
                if (track != null && (track.contains("264") || track.contains("265"))) {
                    String[] trackPro = track.split(",");
                    for (String pro : trackPro) {
                        if (pro.startsWith("id")) {
                            // Drops the first three characters, e.g. "codec=h264,id=2" gives "2";
                            // a property shorter than three characters would throw.
                            return pro.substring(3);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getVideoTrackId, but it selects the first entry containing "alaw".
     */
    public String getAudioTrackId() {
        if (track != null) {
            String[] tracks = track.split(";");
            for (String track : tracks) {
                if (track != null && track.contains("alaw")) {
                    String[] trackPro = track.split(",");
                    for (String pro : trackPro) {
                        if (pro.startsWith("id")) {
                            return pro.substring(3);
                        }
                    }
                }
            }
        }
        return null;
    }
}
