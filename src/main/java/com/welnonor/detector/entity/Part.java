/*
 * Mutable holder of a data chunk and its timestamp, plus either an int ZRC or a header string,
 * depending on the constructor; any field not passed keeps its default of 0 or null.
 */
package com.welnonor.detector.entity;

public class Part {
    public int ZRC;
    public byte[] data; // 数据
    public String timestamp; // 时间戳
    public String header;

    public Part() {
    }

    public Part(byte[] data, String timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }

    public Part(int zrc, byte[] data, String timestamp) {
        this.ZRC = zrc;
        this.data = data;
        this.timestamp = timestamp;
    }

    public Part(String header, byte[] data, String timestamp) {
        this.header = header;
        this.data = data;
        this.timestamp = timestamp;
    }
}
