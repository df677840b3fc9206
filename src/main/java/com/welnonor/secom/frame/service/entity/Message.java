/*
 * Represents one message. It is either built field by field for real-time delivery or deserialized
 * as a raw history record and then rewritten in place by transform. transform dispatches on type.
 * Event records have their JSON content parsed into eid, cid, uid, alarm time, text and linkage.
 * IM records get local, target and content derived from this terminal's tid and the things
 * manager. Both paths read shared state through the ThingsAgent singleton, so its arguments and
 * things manager must be ready before transform runs. compareTo puts newer messages first.
 */
package com.welnonor.secom.frame.service.entity;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.message.Event;
import com.welnonor.secom.frame.service.entity.message.EventCim;
import com.welnonor.secom.frame.service.entity.message.IMCim;
import com.welnonor.secom.frame.service.entity.message.Linkage;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.interceptor.CmdInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * 消息。实时消息由 MessageManager 从 sdk 的 post 解析而来；
 * 历史消息（/get_msg_of、/message/last、/message/last-alarm 的 result）为原始记录：
 * type 为 "e" 或 "im"，e 的 code 为事件格式、content 为事件 JSON，im 的 format 为消息类型、content 为消息体，
 * 显示前由 transform 转换成与实时消息相同的字段。
 * target：1 设备，2 用户，3 分组。
 * 自然顺序为新的在前（告警记录的顺序）：先比时间，时间相同再比 mid。
 */
public class Message implements Serializable, Comparable<Message> {
    private String type;
    private String mid;
    private String time;
    private String from;
    private String to;
    private String fromName;
    private String code;
    private String format;
    private String cmd;
    private String content;
    private int target;
    /**
     * True when the sender is this terminal's tid; transformIM also forces it true for cmd
     * messages that have a description.
     */
    private boolean local;
    /**
     * Filesystem path of a thumbnail that transformIM decodes from Base64 and writes to the cache
     * directory.
     */
    private String image;
    private String url;
    private String eid;
    private String cid;
    private String uid;
    private String alarmTime;
    private Linkage linkage;
    /**
     * Set true when a linkage object is found in the event's ext.
     */
    private boolean hardLinkage;
    private String taskType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public Linkage getLinkage() {
        return linkage;
    }

    public void setLinkage(Linkage linkage) {
        this.linkage = linkage;
    }

    public boolean isHardLinkage() {
        return hardLinkage;
    }

    public void setHardLinkage(boolean hardLinkage) {
        this.hardLinkage = hardLinkage;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * 把历史消息的原始记录转换成显示用的字段
     *
     * @param context 用于取命令描述文字，以及存放历史图片消息缩略图的缓存目录
     * @return 能否显示：格式 8 的事件，以及 text、cim、可描述的 cmd 即时消息
     */
    public boolean transform(Context context) {
        if ("e".equals(type)) {
            return transformEvent();
        } else if ("im".equals(type)) {
            return transformIM(context);
        }
        // Types other than "e" and "im", including a null type, are reported as not displayable.
        return false;
    }

    private boolean transformEvent() {
        // Event records are always device messages, so target is 1 before anything else is
        // checked. fromName is read from the things entry for to, so getThings must return an
        // object for this id.
        target = 1;
        Things things = ThingsAgent.getInstance().getThingsManager().getThings(to);
        fromName = things.getName();
        // Only code "8" with non-null content is parsed. Other codes return false after target and
        // fromName have already been set.
        if (!"8".equals(code) || content == null) {
            return false;
        }
        // Held in a local so both parse attempts read the original JSON while content is
        // overwritten with display text.
        String raw = content;
        try {
            // First tries the plain form, where msg.dat is a string. When dat is a JSON object,
            // Gson throws JsonSyntaxException and the attachment form in the catch block is tried.
            Event event = new Gson().fromJson(raw, Event.class);
            // Gson returns null for empty input, which is treated as not displayable.
            if (event == null) {
                return false;
            }
            // Cleared first so that an event without msg shows no text rather than its raw JSON.
            content = null;
            if (event.getUsr() != null) {
                eid = event.getUsr().getEid();
                cid = event.getUsr().getCid();
                uid = event.getUsr().getUid();
                alarmTime = event.getUsr().getAlarmTime();
            }
            if (event.getMsg() != null) {
                content = event.getMsg().getDat();
            }
            // Without an ext linkage, linkage and hardLinkage keep whatever values they already
            // had.
            if (event.getExt() != null && event.getExt().getLinkage() != null) {
                linkage = event.getExt().getLinkage();
                hardLinkage = true;
            }
            return true;
        } catch (JsonSyntaxException e) {
            // dat 为对象：带附件的事件
            EventCim cim;
            try {
                cim = new Gson().fromJson(raw, EventCim.class);
            } catch (JsonSyntaxException e1) {
                return false;
            }
            if (cim == null) {
                return false;
            }
            content = null;
            // Only the first content item is used. A text item fills content and a jpg item fills
            // url; any other format leaves content null.
            if (cim.getMsg() != null && cim.getMsg().getDat() != null) {
                List<EventCim.Content> list = cim.getMsg().getDat().getContent();
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    EventCim.Content first = list.get(0);
                    if ("text".equals(first.getFormat())) {
                        content = first.getData();
                    } else if ("jpg".equals(first.getFormat())) {
                        url = first.getUrl();
                    }
                }
            }
            // This form carries only eid and cid, so uid and alarmTime are not set on this path.
            if (cim.getUsr() != null) {
                eid = cim.getUsr().getEid();
                cid = cim.getUsr().getCid();
            }
            if (cim.getExt() != null && cim.getExt().getLinkage() != null) {
                linkage = cim.getExt().getLinkage();
                hardLinkage = true;
            }
            return true;
        }
    }

    private boolean transformIM(Context context) {
        // This terminal's id from Arguments; it is null before login or after clearCache, and then
        // local is false and the recipient type decides target.
        String tid = ThingsAgent.getInstance().getArguments().getTid();
        local = from != null && from.equals(tid);
        // A message addressed to this terminal is a user message. Otherwise the recipient's things
        // type decides: "group" gives 3, "user" gives 2, and anything else gives 1. For example,
        // to set to a group's tid yields target 3.
        if (to != null && to.equals(tid)) {
            target = 2;
        } else {
            Things things = ThingsAgent.getInstance().getThingsManager().getThings(to);
            target = "group".equals(things.getType()) ? 3 : ("user".equals(things.getType()) ? 2 : 1);
        }
        if ("cmd".equals(format)) {
            if (content == null) {
                return false;
            }
            // The command name is the text before the first comma: "arm,1,2" gives "arm". With
            // limit 2, a string without a comma comes back whole.
            cmd = content.split(",", 2)[0];
            // CmdInterceptor turns the command into display text; a null result means the command
            // is not shown.
            String description = new CmdInterceptor().intercept(context, cmd, content);
            if (description == null) {
                return false;
            }
            content = description;
            // Described commands are displayed as local messages whoever sent them.
            local = true;
            return true;
        } else if ("text".equals(format)) {
            // Plain text already has its display fields, so nothing changes.
            return true;
        } else if ("cim".equals(format)) {
            try {
                IMCim cim = new Gson().fromJson(content, IMCim.class);
                // Cleared before walking the items, so only a text item sets content; a later item
                // of the same format overwrites an earlier one.
                content = null;
                if (cim != null && cim.getContent() != null) {
                    for (IMCim.Content item : cim.getContent()) {
                        if (item == null) {
                            continue;
                        }
                        if ("jpg".equals(item.getFormat())) {
                            url = item.getUrl();
                            // 缩略图（Base64，与实时消息相同）写成文件，显示时从 image 读取
                            File thumb = new File(context.getCacheDir(), "thumb-" + mid + ".jpg");
                            try {
                                FileOutputStream out = new FileOutputStream(thumb);
                                try {
                                    // data holds the Base64 thumbnail, and the decoded bytes are
                                    // written unchanged.
                                    out.write(Base64.decode(item.getData(), Base64.DEFAULT));
                                } finally {
                                    out.close();
                                }
                                // image is set only after the write and close succeed. An
                                // IOException leaves image unset, but url is kept and the message
                                // is still displayable.
                                image = thumb.getPath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if ("text".equals(item.getFormat())) {
                            content = item.getData();
                        }
                    }
                }
                return true;
            } catch (JsonSyntaxException e) {
                return false;
            }
        }
        // Other IM formats, and a null format, are not displayable.
        return false;
    }

    @Override
    public int compareTo(Message another) {
        // Null times compare as empty strings and so sort after any non-empty time. Times are
        // compared as text in reverse, which matches chronological order for a fixed-width format
        // such as yyyy-MM-dd HH:mm:ss.
        String time1 = time == null ? "" : time;
        String time2 = another.time == null ? "" : another.time;
        int result = time2.compareTo(time1);
        if (result != 0) {
            return result;
        }
        // Equal times fall back to mid, larger first, compared numerically when both parse as
        // long. For example, mids "9" and "10" put "10" first, where text order would put "9"
        // first.
        try {
            return Long.compare(Long.parseLong(another.mid), Long.parseLong(mid));
        } catch (NumberFormatException e) {
            // If either mid is not numeric, reverse text order is used. String.valueOf turns a
            // null mid into "null", so no exception is thrown.
            return String.valueOf(another.mid).compareTo(String.valueOf(mid));
        }
    }

    @Override
    public String toString() {
        return "Message{type=" + type + ", mid=" + mid + ", time=" + time + ", from=" + from + ", to=" + to
                + ", code=" + code + ", format=" + format + ", cmd=" + cmd + ", content=" + content
                + ", target=" + target + ", local=" + local + ", eid=" + eid + ", cid=" + cid + ", uid=" + uid
                + ", alarmTime=" + alarmTime + ", image=" + image + ", url=" + url + ", hardLinkage=" + hardLinkage + "}";
    }
}
