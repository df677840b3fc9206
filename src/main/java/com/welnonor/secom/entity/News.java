package com.welnonor.secom.entity;

import java.io.Serializable;

/**
 * 新闻, one entry of the centre's {@code /get_news_info} answer. type picks the list layout
 * ("0" default, "1" to "7"); ad is the string "true" or "false".
 */
public class News implements Serializable, Comparable<News> {
    private String type;
    private String title;
    private String content;
    private String image1;
    private String image2;
    private String image3;
    private String source;
    private String time;
    private String url;
    private String ad;
    private String video;
    private String voice;

    /**
     * 列表布局类型; a missing or non-numeric type gives 0, the default layout.
     */
    public int getItemType() {
        try {
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isAd() {
        return "true".equalsIgnoreCase(ad);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public String getImage2() {
        return image2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getImage3() {
        return image3;
    }

    public void setImage3(String image3) {
        this.image3 = image3;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAd(String ad) {
        this.ad = ad;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    /**
     * 按时间倒序: times are "yyyy-MM-dd HH:mm:ss" strings, so text order is time order; the newest
     * comes first and news without a time go last.
     */
    @Override
    public int compareTo(News other) {
        if (time == null) {
            return other.time == null ? 0 : 1;
        }
        if (other.time == null) {
            return -1;
        }
        return other.time.compareTo(time);
    }
}
