/*
 * Gson model for the plain event JSON, where msg.dat is a string. Message.transformEvent reads its
 * usr, msg and ext parts. When dat arrives as an object, parsing into this class fails and
 * EventCim is used instead.
 */
package com.welnonor.secom.frame.service.entity.message;

import com.google.gson.annotations.SerializedName;

/**
 * 事件消息（e，格式 8）的内容：usr 为事件编号、CID 码、用户号和报警时间，msg.dat 为事件文字，ext 为联动
 */
public class Event {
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
        private String cid;
        private String uid;
        /**
         * Maps the JSON key alarm_time onto the camelCase field.
         */
        @SerializedName("alarm_time")
        private String alarmTime;

        public String getEid() {
            return eid;
        }

        public String getCid() {
            return cid;
        }

        public String getUid() {
            return uid;
        }

        public String getAlarmTime() {
            return alarmTime;
        }
    }

    public static class Msg {
        private String dat;

        public String getDat() {
            return dat;
        }
    }

    public static class Ext {
        private Linkage linkage;

        public Linkage getLinkage() {
            return linkage;
        }
    }
}
