/*
 * Converts text to and from lowercase hex of its UTF-8 bytes, two hex characters per byte.
 */
package com.welnonor.secom.utils;

import java.nio.charset.StandardCharsets;

/**
 * 账号备份文件的编码：UTF-8 字节的十六进制文本。逐字节编码，所以各段分别编码后拼接，
 * 整体解码即得到各段原文的拼接（备份文件就是这样一条一条写入、一次读出的）
 */
public class EncryptUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Writes the high nibble, then the low nibble. The masks drop the sign extension of
            // negative bytes; for example, "é" is bytes 0xC3 0xA9, which becomes "c3a9".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * 非十六进制字符（如换行、空白）被跳过
     */
    public static String decode(String text) {
        // Sized for input that is all hex digits; skipped characters leave unused space, which is
        // why count tracks the real length. A trailing unpaired digit is dropped.
        byte[] bytes = new byte[text.length() / 2];
        int count = 0;
        int high = -1;
        for (int i = 0; i < text.length(); i++) {
            int value = Character.digit(text.charAt(i), 16);
            if (value < 0) {
                continue;
            }
            if (high < 0) {
                high = value;
            } else {
                bytes[count++] = (byte) ((high << 4) | value);
                high = -1;
            }
        }
        return new String(bytes, 0, count, StandardCharsets.UTF_8);
    }
}
