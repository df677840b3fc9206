/*
 * Mutable holder that pairs a byte array with a separate length and a timestamp string, all set by
 * the constructor.
 */
package com.welnonor.detector.entity;

public class Frame {
    public byte[] data;
    public int length;
    public String timestamp;

    public Frame(byte[] data, int length, String timestamp) {
        this.data = data;
        this.length = length;
        this.timestamp = timestamp;
    }
}
