/*
 * Nested holder for a soft linkage message: an outer object with stream push info and a Desc,
 * where Desc holds a Msg carrying one dat string and a Usr carrying several identifier and time
 * strings. Accessors read and write the fields directly, with no checks.
 */
package com.welnonor.secom.frame.service.entity.message;

import com.google.gson.annotations.SerializedName;

public class SoftLinkage {

    /**
     * Gson reads and writes this field under the JSON key stream-push-info, while the Java
     * accessors are named getLinkage and setLinkage.
     */
    @SerializedName("stream-push-info")
    private Linkage streamPushInfo;
    private Desc desc;

    public Linkage getLinkage() {
        return streamPushInfo;
    }

    public void setLinkage(Linkage streamPushInfo) {
        this.streamPushInfo = streamPushInfo;
    }

    public Desc getDesc() {
        return desc;
    }

    public void setDesc(Desc desc) {
        this.desc = desc;
    }

    /**
     * Desc, Msg and Usr are inner, non-static classes, so creating one with new in Java code needs
     * an enclosing SoftLinkage instance.
     */
    public class Desc {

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

    public class Msg {
        private String dat;

        public String getDat() {
            return dat;
        }

        public void setDat(String dat) {
            this.dat = dat;
        }
    }

    public class Usr {

        /**
         * Times are kept as raw strings with no parsing, and with no SerializedName each field
         * maps under Gson's default naming to a JSON key of the same name.
         */
        private String alarmTime;
        private String cid;
        private String eid;
        private String fr;
        private String pnlAlarmTime;
        private String uid;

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
