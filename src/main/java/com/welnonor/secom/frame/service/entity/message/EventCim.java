/*
 * Gson model for event JSON whose msg.dat is an object holding a content list.
 * Message.transformEvent falls back to it when the plain Event parse fails, and reads only the
 * first content item.
 */
package com.welnonor.secom.frame.service.entity.message;

import java.util.List;

/**
 * 带附件的事件消息（e，格式 8，msg.dat 为对象）：dat.content 为文字或图片（jpg，Base64）
 */
public class EventCim {
    private Usr usr;
    private Msg msg;
    private Ext ext;

    public Usr getUsr() {
        return usr;
    }

    public Msg getMsg() {
        return msg;
    }

    public Ext getExt() {
        return ext;
    }

    public static class Usr {
        private String eid;
        /**
         * Only eid and cid are mapped; Gson ignores any other usr keys in the JSON.
         */
        private String cid;

        public String getEid() {
            return eid;
        }

        public String getCid() {
            return cid;
        }
    }

    public static class Msg {
        private Dat dat;

        public Dat getDat() {
            return dat;
        }
    }

    public static class Dat {
        private List<Content> content;

        public List<Content> getContent() {
            return content;
        }
    }

    /**
     * One attachment item. Its format decides whether transformEvent reads data (text) or url
     * (jpg).
     */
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

    public static class Ext {
        private Linkage linkage;

        public Linkage getLinkage() {
            return linkage;
        }
    }
}
