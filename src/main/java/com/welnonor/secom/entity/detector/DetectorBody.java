/*
 * Models the body of a detection response: a Linkage read from the JSON key "stream-push-info",
 * and a Desc. The Desc nests a Msg holding a dat string and a Usr carrying source, user, event,
 * client and alarm-time strings. Setting the Desc also copies its message text into the Linkage as
 * content, keeping the two parts in step.
 */
package com.welnonor.secom.entity.detector;

import com.welnonor.secom.frame.service.entity.message.Linkage;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 侦测响应结果中body数据
 */
public class DetectorBody implements Serializable {

    /**
     * Gson maps the hyphenated JSON key to this field; the Java name alone would not match it.
     */
    @SerializedName("stream-push-info")
    private Linkage streamPushInfo;

    private Desc desc;

    public Linkage getStreamPushInfo() {
        return streamPushInfo;
    }

    public void setStreamPushInfo(Linkage streamPushInfo) {
        this.streamPushInfo = streamPushInfo;
    }

    public Desc getDesc() {
        return desc;
    }

    public void setDesc(Desc desc) {
        this.desc = desc;
        // streamPushInfo must already be set before a Desc with a message is passed in, or this
        // call throws NullPointerException. Gson fills fields directly, so this copy runs only
        // when setDesc is called in code.
        if (desc!=null && desc.getMsg()!=null) {
            streamPushInfo.setContent(desc.getMsg().getDat());
        }
    }

    @Override
    public String toString() {
        return "DetectorBody{" +
                "streamPushInfo=" + streamPushInfo +
                ", desc=" + desc +
                '}';
    }

    /**
     * Desc, Msg and Usr are non-static inner classes, so building one in code needs an enclosing
     * DetectorBody, as in body.new Desc().
     */
    public class Desc implements Serializable {
        private Msg msg;
        private Usr usr;

        public Msg getMsg() {
            return msg;
        }

        public void setMsg(Msg msg) {
            this.msg = msg;
        }

        public Usr getUsr() {
            return usr;
        }

        public void setUsr(Usr usr) {
            this.usr = usr;
        }
    }

    public class Msg implements Serializable {
        private String dat;
        public String getDat() {
            return dat;
        }

        public void setDat(String dat) {
            this.dat = dat;
        }
    }

    public class Usr implements Serializable {
        private String fr;
        private String uid;
        private String eid;
        private String cid;
        private String pnlAlarmTime;
        private String alarmTime;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getEid() {
            return eid;
        }

        public void setEid(String eid) {
            this.eid = eid;
        }

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getPnlAlarmTime() {
            return pnlAlarmTime;
        }

        public void setPnlAlarmTime(String pnlAlarmTime) {
            this.pnlAlarmTime = pnlAlarmTime;
        }

        public String getAlarmTime() {
            return alarmTime;
        }

        public void setAlarmTime(String alarmTime) {
            this.alarmTime = alarmTime;
        }

        public String getFr() {
            return fr;
        }

        public void setFr(String fr) {
            this.fr = fr;
        }
    }
}
