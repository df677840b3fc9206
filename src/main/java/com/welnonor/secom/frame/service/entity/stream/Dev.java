package com.welnonor.secom.frame.service.entity.stream;

import java.io.Serializable;

/**
 * 视频流所属的设备通道：videos 为视频通道名（如 "ch2"），audios 为音频通道名
 */
public class Dev implements Serializable {
    private String videos;
    private String audios;

    public String getVideos() {
        return videos;
    }

    public String getAudios() {
        return audios;
    }
}
