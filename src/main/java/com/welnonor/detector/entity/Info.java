/*
 * Plain holder of stream metadata in public fields: a video flag, frame width and height, three
 * rates, a duration, and an index shift and size. The no-argument constructor leaves every field
 * zero or false, and the other constructor sets all nine.
 */
package com.welnonor.detector.entity;

public class Info {
    public boolean video;
    public int width;
    public int height;
    public int videoRate;
    public int audioRate;
    public int imageRate;
    public long duration;
    public long indexShift;
    public long indexSize;

    public Info() {
    }

    public Info(boolean video, int width, int height, int videoRate, int audioRate, int imageRate, long duration, long indexShift, long indexSize) {
        this.video = video;
        this.width = width;
        this.height = height;
        this.videoRate = videoRate;
        this.audioRate = audioRate;
        this.imageRate = imageRate;
        this.duration = duration;
        this.indexShift = indexShift;
        this.indexSize = indexSize;
    }
}
