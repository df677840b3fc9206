package com.welnonor.secom.entity;

import com.google.gson.Gson;

/**
 * 警情上报, pushed to the centre as an event ({@code ThingsSDK.pushMessage(body, "e")}):
 * {"msg": {"fmt", "dat", "geo": {"la", "lo", "ac"}}, "usr": {"uid", "eid"}}, the same msg/usr
 * layout as the events the centre sends back (msg.dat, usr.uid, usr.eid).
 */
public class AlarmReport {
    private Msg msg;
    private Usr usr;

    public void setMsg(Msg msg) {
        this.msg = msg;
    }

    public void setUsr(Usr usr) {
        this.usr = usr;
    }

    /**
     * 请求内容(JSON); null fields are left out.
     */
    public String getRequestBody() {
        return new Gson().toJson(this);
    }

    /**
     * 位置: latitude, longitude and accuracy as text.
     */
    public class Geo {
        private String la;
        private String lo;
        private String ac;

        public Geo(String la, String lo, String ac) {
            this.la = la;
            this.lo = lo;
            this.ac = ac;
        }
    }

    /**
     * 内容: fmt is the format ("text"), dat the text itself.
     */
    public class Msg {
        private String fmt;
        private String dat;
        private Geo geo;

        public Msg(String fmt, String dat) {
            this.fmt = fmt;
            this.dat = dat;
        }

        public Msg(String fmt, String dat, Geo geo) {
            this.fmt = fmt;
            this.dat = dat;
            this.geo = geo;
        }
    }

    /**
     * 用户: uid the user number, eid the event id.
     */
    public class Usr {
        private String uid;
        private String eid;

        public Usr(String uid, String eid) {
            this.uid = uid;
            this.eid = eid;
        }
    }
}
