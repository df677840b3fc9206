/*
 * Holds three URL path fragments as string constants, each beginning with a slash.
 */
package com.welnonor.detector.entity;

public class DetURL {
    public static final String STREAM = "/stream/";
    public static final String FILE = "/file/";
    public static final String RECORD_DOWNLOAD = "/cms/record/download"; // 录像下载路径
}
