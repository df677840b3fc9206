package com.welnonor.secom.entity.detector;

import java.io.Serializable;

/**
 * 流的设备信息: videos is the camera channel the stream comes from, e.g. "ch1".
 */
public class Dev implements Serializable {
    private String videos;

    public String getVideos() {
        return videos;
    }

    @Override
    public String toString() {
        return "Dev{" +
                "videos='" + videos + '\'' +
                '}';
    }
}
