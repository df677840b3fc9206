/*
 * Codec names that CMSParser matches case-insensitively, plus four single-letter string constants.
 */
package com.welnonor.detector.parser;

public interface StreamType {

    String H264 = "h264";
    String ALAW = "alaw";
    String H265 = "h265";
    String JPG = "jpg";

    String A = "a";
    String I = "i";
    String P = "p";
    String J = "j";
}
