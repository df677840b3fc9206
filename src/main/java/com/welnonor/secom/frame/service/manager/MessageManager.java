/*
 * Turns raw message strings from the SDK into Message objects and hands them to an
 * IssueMessageListener, or reports connection state to a NetworkConnectListener. message routes by
 * host: "e" goes to dispatchEvent, "im" to dispatchIM and "status" to dispatchStatus. Each
 * dispatcher splits the comma-separated body into header fields and then parses the rest. It uses
 * Gson for JSON payloads, the things list from ThingsAgent to decide direction and target, and an
 * optional Interceptor for IM commands. Base64 image payloads are written as JPEG thumbnails under
 * external storage, and every listener is checked for null before use.
 */
package com.welnonor.secom.frame.service.manager;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.welnonor.secom.frame.service.agent.Arguments;
import com.welnonor.secom.frame.service.agent.ThingsAgent;
import com.welnonor.secom.frame.service.entity.Message;
import com.welnonor.secom.frame.service.entity.message.Event;
import com.welnonor.secom.frame.service.entity.message.EventCim;
import com.welnonor.secom.frame.service.entity.message.IMCim;
import com.welnonor.secom.frame.service.entity.message.IMTask;
import com.welnonor.secom.frame.service.entity.things.Things;
import com.welnonor.secom.frame.service.interceptor.Interceptor;
import com.welnonor.secom.frame.service.listener.IssueMessageListener;
import com.welnonor.secom.frame.service.listener.NetworkConnectListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lyx.frame.permission.PermissionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 消息管理. 解析sdk返回的message字符串, 包装成Message
 */
public class MessageManager {

    private static final String TAG = "MessageManager";

    /**
     * Used as the Context for permission checks, for the package name in thumbnail paths and for
     * the command interceptor.
     */
    private Application app;

    private IssueMessageListener mIssueMessageListener;

    /**
     * Its tid identifies this terminal when dispatchIM decides whether an IM message is addressed
     * here.
     */
    private Arguments arguments;

    /** 设备解析命令接口, 用户可自行实现**/
    private Interceptor<String> interceptor;

    /**
     * Only IM messages of kind "cmd" go through it, and it can drop such a message by returning
     * null.
     */
    public void setInterceptor(Interceptor<String> interceptor) {
        this.interceptor = interceptor;
    }

    /** 网络状态回调 **/
    private NetworkConnectListener mNetworkConnectListener;

    public void setNetworkConnectListener(NetworkConnectListener networkConnectListener) {
        this.mNetworkConnectListener = networkConnectListener;
    }

    public void setIssueMessageListener(IssueMessageListener issueMessageListener) {
        mIssueMessageListener = issueMessageListener;
    }

    public MessageManager(Application app) {
        this.app = app;
        // The Arguments reference is fetched once here, and dispatchIM reads its tid on every IM
        // message.
        arguments = ThingsAgent.getInstance().getArguments();
    }

    public void message(String host, String message) {
        Log.v(TAG, "message  type:" + host + "  body:" + message);
        // A host other than the three cases matches nothing, so the message is only logged and
        // then dropped.
        switch (host) {
            case "e":
                dispatchEvent(message);
                break;
            case "im":
                dispatchIM(message);
                break;
            case "status":
                dispatchStatus(message);
                break;
        }
    }

    private void dispatchStatus(String body) {
        // Starting at 0 makes a body that is not an integer, such as "abc", count as "0" and
        // report a disconnect; any other integer, such as "1" or "-1", reports a connect.
        int status = 0;
        try {
            status = Integer.parseInt(body);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if(status == 0) {
            if(mNetworkConnectListener != null) {
                mNetworkConnectListener.onDisconnect();
            }
        } else {
            if(mNetworkConnectListener != null) {
                mNetworkConnectListener.onConnect();
            }
        }
    }

    /**
     * 解析IM消息
     *
     * @param body message分配后的body
     **/
    private void dispatchIM(String body) {
        //消息头
        String[] imb = body.split(",", 5);
        //消息标识
        String mid = imb[0];
        //消息时间
        String time = imb[1];
        //发送方标识
        String from = imb[2];
        //接收方标识
        String to = imb[3];
        // The header is split with a limit of 5 so that commas in the payload survive, and the
        // payload is then split once into kind and rest. For example, "m1,t1,a,b,text,hi,there"
        // gives mid "m1", time "t1", from "a", to "b", kind "text" and imb[1] "hi,there". A body
        // with fewer parts makes these index reads throw.
        imb = imb[4].split(",", 2);
        //消息类型
        String kind = imb[0];
        //根据消息类型进行分配
        String tid = arguments.getTid();
        // type, mid, time, from and to are filled for every kind; the switch then adds format,
        // content, target and local.
        Message msg = new Message();
        msg.setType("im");
        msg.setMid(mid);
        msg.setTime(time);
        msg.setFrom(from);
        msg.setTo(to);
        switch (kind) {
            case "cmd": {
                // For imb[1] "reboot,now" the command is "reboot", and the interceptor receives
                // both "reboot" and the whole "reboot,now".
                String[] split = imb[1].split(",", 2);
                String cmd = split[0];
                // interceptor
                if(interceptor != null) {
                    String content = interceptor.intercept(app, cmd, imb[1]);
                    // A null result drops the message, and the listener is not called.
                    if (content == null) {
                        return;
                    }
                    msg.setContent(content);
                    msg.setFormat("cmd");
                    msg.setCmd(cmd);
                    msg.setTarget(1);
                }
                // local is set even when there is no interceptor; such a message reaches the
                // listener with no content, format or cmd.
                msg.setLocal(true);
                break;
            }
            case "text":
                msg.setFormat("text");
                // A message to this terminal's tid gets target 2. Otherwise it gets target 3,
                // unless the recipient is a known "user" (target 2, local) or a "group" and the
                // sender is this terminal (stays 3, local).
                if (msg.getTo().equals(tid)) {
                    msg.setTarget(2);
                } else {
                    msg.setTarget(3);
                    Things things = ThingsAgent.getInstance().getThingsManager().getThings(msg.getTo());
                    if (things != null && things.getType() != null) {
                        if (things.getType().equals("user")) {
                            msg.setTarget(2);
                            msg.setLocal(true);
                        } else if (things.getType().equals("group")) {
                            if (msg.getFrom().equals(tid)) {
                                msg.setLocal(true);
                            }

                        }
                    }
                }
                // Content is everything after the kind, commas included.
                msg.setContent(imb[1]);
                break;
            case "cim": {
                // getThings returns an empty Things rather than null when no tid matches, so the
                // type check decides. A sender with a non-null type swaps from and to and sets
                // local to false; otherwise local is true.
                Things things = ThingsAgent.getInstance().getThingsManager().getThings(msg.getFrom());
                if (things != null) {
                    if (things.getType() != null) {
                        String t = msg.getFrom();
                        msg.setFrom(msg.getTo());
                        msg.setTo(t);
                        msg.setLocal(false);
                    } else {
                        msg.setLocal(true);
                    }
                } else {
                    msg.setLocal(true);
                }

                try {
                    IMCim dti = new Gson().fromJson(imb[1], IMCim.class);
                    if (dti != null && dti.getContent() != null) {
                        // Each content entry is visited, but only "jpg" entries change the
                        // message, and a later jpg entry overwrites the image, url, target and
                        // local set by an earlier one.
                        for (int i = 0; i < dti.getContent().size(); i++) {
                            IMCim.Content cim = dti.getContent().get(i);
                            String imcf = cim.getFormat();
                            if (imcf != null) {
                                if (imcf.equals("jpg")) {
                                    // The thumbnail is written only when READ_EXTERNAL_STORAGE is
                                    // granted; without it, image and url stay unset but the target
                                    // logic below still runs.
                                    if (PermissionManager.checkPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                        byte[] decodeBuffer = Base64.decode(cim.getData(), Base64.DEFAULT);
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodeBuffer, 0, decodeBuffer.length);
                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getPackageName() + "/thumb/";
                                        // The file is named by the current time in milliseconds
                                        // and placed under the external storage directory, then
                                        // the package name, then thumb.
                                        String thumb = System.currentTimeMillis() + ".jpg";
                                        File dir = new File(path);
                                        if (!dir.exists()) {
                                            dir.mkdirs();
                                        }
                                        FileOutputStream bos = null;
                                        try {
                                            bos = new FileOutputStream(path + "/" + thumb);
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                            bos.flush();
                                            bos.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        bitmap.recycle();
                                        msg.setImage(path + "/" + thumb);
                                        msg.setUrl(cim.getUrl());
                                    }

                                    // An image to this terminal gets target 2 and returns without
                                    // reaching the listener; one to a "group" gets target 3 and
                                    // also returns. A "device" recipient gets target 1, and like
                                    // any other recipient it goes on with format "cim".
                                    if (msg.getTo().equals(tid)) {
                                        msg.setTarget(2);
                                        return;
                                    } else {
                                        Things toThings = ThingsAgent.getInstance().getThingsManager().getThings(msg.getTo());
                                        if (toThings != null && toThings.getType() != null) {
                                            if (toThings.getType().equals("device")) {
                                                msg.setTarget(1);
                                                msg.setLocal(false);
                                            } else if (toThings.getType().equals("group")) {
                                                msg.setTarget(3);
                                                msg.setLocal(false);
                                                return;
                                            }
                                        }
                                    }
                                    msg.setFormat("cim");
                                }
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    // Breaking instead of returning still issues the message with whatever this
                    // branch set before parsing failed.
                    break;
                }
                break;
            }
            case "task":
                try {
                    // Task messages never reach the listener, because both a parsed result and a
                    // syntax error return; the fields set here stay on the local msg only.
                    IMTask dtt = new Gson().fromJson(imb[1], IMTask.class);
                    if (dtt != null) {
                        IMTask.Case apcase = dtt.getCase();
                        msg.setTarget(3);
                        msg.setFormat("task");
                        msg.setContent(apcase.getContent());
                        msg.setTaskType(dtt.getType());
                    }
                    return;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    return;
                }
            default:
                break;
        }

        // Only cmd messages that pass the interceptor, text messages, cim messages that do not
        // return early, and unknown kinds reach the listener.
        if (mIssueMessageListener != null) {
            mIssueMessageListener.issue(msg);
        }
    }

    /**
     * 解析event(e)
     *
     * @param body message分配后的body
     **/
    private void dispatchEvent(String body) {
        // The event body is laid out as mid,time,to,format,content, and the limit of 5 keeps
        // commas inside the JSON. For example, "m1,t1,x,8,{"a":1,"b":2}" gives format "8" and
        // content {"a":1,"b":2}.
        String[] imb = body.split(",", 5);
        //消息标识
        String mid = imb[0];
        //消息时间
        String time = imb[1];
        //接收方标识
        String to = imb[2];
        //消息类型
        String format = imb[3];
        String content = imb[4];
        if (to != null) {
            // Events addressed to this fixed recipient id are dropped before any Message is built.
            if (to.equals("PRIV-ALL-00-001")) {
                return;
            }
        }
        Message msg = new Message();

        msg.setMid(mid);
        msg.setTime(time);
        msg.setTo(to);
        msg.setCode(format);
        // Every event message gets target 1 and carries its format as code; its type and from are
        // never set.
        msg.setTarget(1);
        // Only format "8" is parsed and issued; any other format builds the message and then drops
        // it.
        if ("8".equals(format)) {
            try {
                // The content is read first as Event; if Gson throws JsonSyntaxException, the
                // catch below retries it as EventCim.
                Event event = new Gson().fromJson(content, Event.class);
                if (event != null) {
                    if (event.getUsr() != null) {
                        msg.setEid(event.getUsr().getEid());
                        msg.setCid(event.getUsr().getCid());
                        msg.setUid(event.getUsr().getUid());
                        msg.setAlarmTime(event.getUsr().getAlarmTime());
                    }
                    if (event.getMsg() != null) {
                        msg.setContent(event.getMsg().getDat());
                    }
                    // 联动
                    if (event.getExt() != null) {
                        msg.setLinkage(event.getExt().getLinkage());
                        // Any ext object, even one whose linkage is null, marks the message as
                        // hard linkage, whereas the EventCim branch requires a non-null linkage.
                        msg.setHardLinkage(true);
                    }
                    if (mIssueMessageListener != null) {
                        mIssueMessageListener.issue(msg);
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                EventCim cim = new Gson().fromJson(content, EventCim.class);
                if (cim != null) {
                    EventCim.Msg im = cim.getMsg();
                    if (im != null && im.getDat() != null) {
                        List<EventCim.Content> ecc = im.getDat().getContent();
                        if (ecc != null) {
                            // Only the first content entry is used: "text" becomes the content,
                            // "jpg" becomes a thumbnail file written as in dispatchIM, and any
                            // other format is ignored.
                            if (ecc.size() > 0) {
                                EventCim.Content f = ecc.get(0);
                                if (f != null) {
                                    String ecf = f.getFormat();
                                    if (ecf.equals("text")) {
                                        msg.setContent(f.getData());
                                    } else if (ecf.equals("jpg")) {
                                        if (PermissionManager.checkPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                            byte[] decodeBuffer = Base64.decode(f.getData(), Base64.DEFAULT);
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(decodeBuffer, 0, decodeBuffer.length);
                                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getPackageName() + "/thumb/";
                                            String thumb = System.currentTimeMillis() + ".jpg";
                                            File dir = new File(path);
                                            if (!dir.exists()) {
                                                dir.mkdirs();
                                            }
                                            FileOutputStream bos = null;
                                            try {
                                                bos = new FileOutputStream(path + "/" + thumb);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                                bos.flush();
                                                bos.close();
                                            } catch (FileNotFoundException e1) {
                                                e1.printStackTrace();
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                            bitmap.recycle();
                                            msg.setImage(path + "/" + thumb);
                                            msg.setUrl(f.getUrl());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Unlike the Event branch, only eid and cid are copied here; uid and alarm
                    // time stay unset.
                    EventCim.Usr u = cim.getUsr();
                    if (u != null) {
                        msg.setEid(u.getEid());
                        msg.setCid(u.getCid());
                    }
                    // 联动
                    EventCim.Ext ext = cim.getExt();
                    if (ext != null) {
                        if (ext.getLinkage() != null) {
                            msg.setLinkage(ext.getLinkage());
                            msg.setHardLinkage(true);
                        }
                    }
                    // The message is issued whenever the EventCim parse gives an object, even if
                    // it had no content, user or ext.
                    if (mIssueMessageListener != null) {
                        mIssueMessageListener.issue(msg);
                    }
                }
            }
        }
    }
}
