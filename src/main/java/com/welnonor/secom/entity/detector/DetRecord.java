package com.welnonor.secom.entity.detector;

/**
 * 侦测器录像文件, one entry of the answer to {@code /record/query-by-time-range}.
 */
public class DetRecord {
    // 录像文件名
    private String file;
    // 文件大小(字节)
    private long size;

    public String getFile() {
        return file;
    }

    public long getSize() {
        return size;
    }
}
