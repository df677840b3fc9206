/*
 * Converts text to toneless pinyin for sorting names: each HAN code point goes through one shared
 * ICU transliterator on its own, and every other code point is copied unchanged.
 */
package com.welnonor.secom.utils;

import android.icu.text.Transliterator;

/**
 * 拼音工具类：汉字转拼音（不带声调），用于按名称排序
 */
public class PinYinUtils {

    /**
     * Built on the first call and reused by later calls, always under the method's lock.
     */
    private static Transliterator sTransliterator;

    /**
     * 例如 "大门 1" -> "damen 1"；非汉字原样保留
     */
    public static synchronized String getPinYin(String text) {
        if (text == null) {
            return "";
        }
        if (sTransliterator == null) {
            sTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            builder.append(Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN
                    ? sTransliterator.transliterate(ch).trim() : ch);
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }
}
