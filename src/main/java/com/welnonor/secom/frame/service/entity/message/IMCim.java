/*
 * Gson model for a cim instant message body. Message.transformIM walks every content item, taking
 * text into content and jpg items into url plus a thumbnail file decoded from data.
 */
package com.welnonor.secom.frame.service.entity.message;

import java.util.List;

/**
 * 带附件的即时消息（im，cim）：content 为文字或图片（jpg，Base64，url 为原图地址）
 */
public class IMCim {
    private List<Content> content;

    public List<Content> getContent() {
        return content;
    }

    public static class Content {
        private String format;
        private String data;
        private String url;

        public String getFormat() {
            return format;
        }

        public String getData() {
            return data;
        }

        public String getUrl() {
            return url;
        }
    }
}
