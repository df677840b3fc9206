package com.welnonor.sdk.shadows;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.welnonor.stub.StandInData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the alarm centre behind the native jySdk client: accounts and things (panels,
 * cameras, users, groups) kept in memory, loaded from the JSON data file
 * {@code jy-centre.json} on the test class path, or from the file named by the system property
 * {@value #DATA_PROPERTY}. It checks logins, answers the request paths the app sends from its
 * state, carries out the commands the app pushes (arm, disarm, bypass, outputs, capture; a wrong
 * user code is answered with a "wrong code entry" event) and keeps the messages they produce, keeps the alarm reports ("e") and trouble reports (/acw/report) it
 * is sent, and serves the news list (/get_news_info) and the home banner's slides (/get_slideshow_info). It does no I/O of its own: ShadowThingsSDK delivers what it returns.
 * With "old-message-api": true in its data it is a centre without /message/last (answered 503).
 */
public class AlarmCentre {
    public static final String DATA_PROPERTY = "jy.centre.data";
    public static final String DATA_RESOURCE = "jy-centre.json";

    /** connect results the app reads: success, network failure, account failure */
    public static final int CONNECT_OK = 1;
    public static final int CONNECT_NETWORK_ERROR = -2;
    public static final int CONNECT_ACCOUNT_ERROR = -3;

    private final JsonObject mData;
    private final Map<String, JsonObject> mThings = new LinkedHashMap<>();
    private final List<JsonObject> mMessages = new ArrayList<>();
    private final List<JsonObject> mReports = new ArrayList<>();
    private int mLastMid;
    private JsonObject mAccount;
    private String mSession;

    /** A post the centre sends to the client: topic ("im" or "e") and body. */
    public static class Post {
        public final String topic;
        public final String body;

        Post(String topic, String body) {
            this.topic = topic;
            this.body = body;
        }
    }

    /** What a pushed message caused: posts to send and things whose variables changed. */
    public static class Outcome {
        public final List<Post> posts = new ArrayList<>();
        public final List<String> updated = new ArrayList<>();
        /** pictures the device puts on the picture server (name, JPEG bytes) before the posts */
        public final Map<String, byte[]> uploads = new LinkedHashMap<>();
        /** commands the thing carries out by itself later ("to,,cmd,payload", after milliseconds) */
        public final Map<String, Long> later = new LinkedHashMap<>();
    }

    /** An answer to a request: status code, body and status text. */
    public static class Answer {
        public final int status;
        public final String body;
        public final String message;

        Answer(int status, String body, String message) {
            this.status = status;
            this.body = body;
            this.message = message;
        }
    }

    public AlarmCentre(JsonObject data) {
        mData = data;
        for (JsonElement thing : data.getAsJsonArray("things")) {
            JsonObject object = thing.getAsJsonObject();
            mThings.put(object.get("tid").getAsString(), object);
        }
        if (data.has("messages")) {
            for (JsonElement message : data.getAsJsonArray("messages")) {
                JsonObject object = message.getAsJsonObject();
                mMessages.add(object);
                mLastMid = Math.max(mLastMid, object.get("mid").getAsInt());
            }
        }
    }

    public static AlarmCentre load() {
        return new AlarmCentre(new JsonParser().parse(StandInData.read(DATA_PROPERTY, DATA_RESOURCE)).getAsJsonObject());
    }

    // ---------------------------------------------------------------- login

    /**
     * @param address "host:&lt;ip&gt;;port:&lt;port&gt;" as the client gives it
     * @return CONNECT_OK with a new session, or a failure code
     */
    public synchronized int connect(String address, String account, String password) {
        mAccount = null;
        mSession = null;
        JsonObject server = mData.getAsJsonObject("server");
        String expected = "host:" + server.get("host").getAsString() + ";port:" + server.get("port").getAsString();
        if (!expected.equals(address)) {
            return CONNECT_NETWORK_ERROR;
        }
        for (JsonElement element : mData.getAsJsonArray("accounts")) {
            JsonObject candidate = element.getAsJsonObject();
            if (candidate.get("account").getAsString().equals(account)
                    && candidate.get("password").getAsString().equals(password)) {
                mAccount = candidate;
                mSession = UUID.randomUUID().toString().replace("-", "");
                return CONNECT_OK;
            }
        }
        return CONNECT_ACCOUNT_ERROR;
    }

    public synchronized void disconnect() {
        mAccount = null;
        mSession = null;
    }

    public synchronized String getSession() {
        return mSession;
    }

    public synchronized String getAccountTid() {
        return mAccount == null ? "" : mAccount.get("tid").getAsString();
    }

    /** The tids the logged-in account follows, in data order. */
    /** A value the logged-in account keeps in one of its profile locations ("pub", "priv", ...); null if none. */
    public synchronized String getAccountValue(String location, String key) {
        if (mAccount == null || !mAccount.has(location) || !mAccount.get(location).isJsonObject()) {
            return null;
        }
        JsonElement value = mAccount.getAsJsonObject(location).get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public synchronized List<String> getFollowed() {
        List<String> list = new ArrayList<>();
        if (mAccount == null) {
            return list;
        }
        for (JsonElement tid : mAccount.getAsJsonArray("follows")) {
            if (mThings.containsKey(tid.getAsString())) {
                list.add(tid.getAsString());
            }
        }
        return list;
    }

    /** Drops tid from the logged-in account's followed things; false when it was not followed. */
    public synchronized boolean unfollow(String tid) {
        if (mAccount == null) {
            return false;
        }
        return mAccount.getAsJsonArray("follows").remove(new JsonPrimitive(tid));
    }

    /** Sets whether the thing's sessions are connected; false for an unknown thing. */
    public synchronized boolean setConnected(String tid, boolean connected) {
        JsonObject thing = mThings.get(tid);
        if (thing == null || !thing.has("sessions")) {
            return false;
        }
        for (Map.Entry<String, JsonElement> session : thing.getAsJsonObject("sessions").entrySet()) {
            session.getValue().getAsJsonObject().addProperty("connected", connected);
        }
        thing.addProperty("time", now());
        return true;
    }

    // ---------------------------------------------------------------- variables

    /**
     * A thing's variable by dotted path: the whole thing for "", a text for a leaf, JSON text for
     * an object or array, "" when absent. An empty tid asks for the client's own tid.
     */
    public synchronized String getVar(String tid, String path) {
        if (tid == null || tid.isEmpty()) {
            return getAccountTid();
        }
        JsonElement node = mThings.get(tid);
        if (node != null && path != null && !path.isEmpty()) {
            for (String key : path.split("\\.")) {
                if (node == null || !node.isJsonObject()) {
                    node = null;
                    break;
                }
                node = node.getAsJsonObject().get(key);
            }
        }
        if (node == null || node.isJsonNull()) {
            return "";
        }
        return node.isJsonPrimitive() ? node.getAsString() : node.toString();
    }

    // ---------------------------------------------------------------- requests

    public synchronized Answer request(String cmd) {
        if (mAccount == null) {
            return new Answer(401, "", "Unauthorized");
        }
        String path = cmd;
        Map<String, String> query = new LinkedHashMap<>();
        int q = cmd.indexOf('?');
        if (q >= 0) {
            path = cmd.substring(0, q);
            for (String pair : cmd.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        switch (path) {
            case "/sys/get-profile":
                return ok(result("pub".equals(query.get("type")) ? mAccount.get("pub") : mAccount.get("profile")));
            case "/get_server_info":
                return ok(mData.get("server-info").toString());
            case "/get_msg_of":
                return ok(result(messagesOf(query.get("tid"), null, query.get("mid"), intOf(query.get("cnt"), 20))));
            case "/message/last":
                if (mData.has("old-message-api") && mData.get("old-message-api").getAsBoolean()) {
                    return new Answer(503, "", "Service Unavailable");
                }
                return ok(result(messagesOf(query.get("of"), null, query.get("mid"), intOf(query.get("limit"), 20))));
            case "/message/last-alarm":
                return ok(result(messagesOf(null, query.get("key"), query.get("mid"), intOf(query.get("limit"), 100))));
            case "/als/config/query":
                return ok(result(linkageRules(query.get("clientid"), query.get("cid"))));
            case "/user/set-password":
                if (mAccount.get("password").getAsString().equals(query.get("old"))) {
                    mAccount.addProperty("password", query.get("new"));
                    return ok("{}");
                }
                return new Answer(403, "", "Forbidden");
            case "/user/set-profile": {
                JsonObject location = mAccount.has(query.get("location")) && mAccount.get(query.get("location")).isJsonObject()
                        ? mAccount.getAsJsonObject(query.get("location")) : new JsonObject();
                location.addProperty(query.get("key"), query.get("value"));
                mAccount.add(query.get("location"), location);
                return ok("{}");
            }
            case "/get_slideshow_info":
                return ok(mData.has("slides") ? mData.get("slides").toString() : "[]");
            case "/get_news_info":
                return ok(mData.has("news") ? mData.get("news").toString() : "[]");
            case "/acw/report":
                return report(query.get("type"), query.get("id"), query.get("data"));
            default:
                return new Answer(404, "", "Not Found");
        }
    }

    /**
     * A report (type "clienttrb": a client's trouble report) about the device with the key id;
     * data is its JSON ({"trb","note"}). Kept with a new report id, which the answer gives.
     */
    private Answer report(String type, String key, String data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("type", type);
        JsonElement content;
        try {
            content = data == null ? null : new JsonParser().parse(data);
        } catch (RuntimeException e) {
            content = null;
        }
        if (type == null || key == null || content == null || !content.isJsonObject()) {
            answer.addProperty("err", "report incomplete");
            return ok(answer.toString());
        }
        JsonObject report = new JsonObject();
        report.addProperty("id", "RPT-" + (mReports.size() + 1));
        report.addProperty("type", type);
        report.addProperty("key", key);
        report.add("data", content);
        report.addProperty("from", getAccountTid());
        report.addProperty("time", now());
        mReports.add(report);
        answer.addProperty("id", report.get("id").getAsString());
        return ok(answer.toString());
    }

    /** The reports sent to /acw/report so far, oldest first. */
    public synchronized List<JsonObject> getReports() {
        return new ArrayList<>(mReports);
    }

    /** The messages the centre holds (history and those since), oldest first. */
    public synchronized List<JsonObject> getMessages() {
        return new ArrayList<>(mMessages);
    }

    private static Answer ok(String body) {
        return new Answer(200, body, "OK");
    }

    private static String result(JsonElement result) {
        JsonObject object = new JsonObject();
        object.add("result", result);
        return object.toString();
    }

    private static int intOf(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Messages newest first: those of one thing (sent to or from it), or with tid null the events
     * of every followed thing whose text contains key; before mid when given; at most limit.
     */
    private JsonArray messagesOf(String tid, String key, String beforeMid, int limit) {
        List<String> followed = getFollowed();
        int before = intOf(beforeMid, Integer.MAX_VALUE);
        JsonArray array = new JsonArray();
        for (int i = mMessages.size() - 1; i >= 0 && array.size() < limit; i--) {
            JsonObject message = mMessages.get(i);
            if (message.get("mid").getAsInt() >= before) {
                continue;
            }
            String to = text(message, "to");
            String from = text(message, "from");
            if (tid != null) {
                if (!tid.equals(to) && !tid.equals(from)) {
                    continue;
                }
            } else {
                if (!"e".equals(text(message, "type")) || !followed.contains(to)) {
                    continue;
                }
                if (key != null && !key.isEmpty() && !text(message, "content").contains(key)) {
                    continue;
                }
            }
            array.add(message.deepCopy());
        }
        return array;
    }

    private JsonElement linkageRules(String clientId, String cid) {
        JsonObject rules = mData.has("linkage-rules") ? mData.getAsJsonObject("linkage-rules") : new JsonObject();
        JsonObject byClient = rules.has(clientId) ? rules.getAsJsonObject(clientId) : new JsonObject();
        return byClient.has(cid) ? byClient.get(cid) : new JsonObject();
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    // ---------------------------------------------------------------- pushed messages

    /**
     * A message the client pushes. "im": "to,,kind,payload"; a cmd is carried out on the thing
     * "to" when its code matches, and is then posted back as sent, with the thing's update and the
     * event it raises. "e": an event report in JSON, kept and posted back.
     */
    public synchronized Outcome push(String body, String topic) {
        Outcome outcome = new Outcome();
        if (mAccount == null || body == null) {
            return outcome;
        }
        String user = getAccountTid();
        if ("e".equals(topic)) {
            outcome.posts.add(new Post("e", addEvent(user, body)));
            return outcome;
        }
        if (!"im".equals(topic)) {
            return outcome;
        }
        String[] parts = body.split(",", 4);
        if (parts.length < 4) {
            return outcome;
        }
        String to = parts[0];
        String kind = parts[2];
        String payload = parts[3];
        if (!"cmd".equals(kind)) {
            outcome.posts.add(new Post("im", addIM(user, to, kind, payload)));
            return outcome;
        }
        JsonObject thing = mThings.get(to);
        if (thing == null) {
            return outcome;
        }
        String[] args = payload.split(",");
        String cmd = args[0];
        JsonObject runtime = runtimeOf(thing);
        String event = null;
        switch (cmd) {
            case "away":
            case "open":
                if (!codeMatches(to, args, 1)) {
                    return wrongCode(outcome, user, to, payload, args);
                }
                runtime.addProperty("stat", cmd);
                runtime.addProperty("t_stat", now());
                setAreas(runtime, cmd);
                event = "away".equals(cmd) ? "3401" : "1401";
                break;
            case "bypass":
            case "unbypass":
                if (args.length > 2 && !codeMatches(to, args, 1)) {
                    return wrongCode(outcome, user, to, payload, args);
                }
                if (args.length < 3 || !setZone(runtime, args[2], "bypass".equals(cmd))) {
                    return outcome;
                }
                event = "bypass".equals(cmd) ? "1570" : "3570";
                break;
            case "output-action":
            case "output-reset":
                if (args.length < 2 || !setOutput(thing, runtime, args[1], "output-action".equals(cmd) ? 1 : 0)) {
                    return outcome;
                }
                if ("output-action".equals(cmd) && args.length > 2 && args[2].matches("[1-9]\\d*")) {
                    // an output opened for N seconds closes after N seconds
                    outcome.later.put(to + ",,cmd,output-reset," + args[1], Long.parseLong(args[2]) * 1000);
                }
                break;
            case "get":
            case "query":
            case "capture":
                break;
            default:
                return outcome;
        }
        thing.addProperty("time", now());
        outcome.posts.add(new Post("im", addIM(user, to, "cmd", payload)));
        outcome.updated.add(to);
        if (event != null) {
            outcome.posts.add(new Post("e", addCidEvent(to, event, args)));
        }
        if ("capture".equals(cmd) && args.length > 2) {
            String name = to + "-" + args[2].replace("*.", "") + "-" + (mLastMid + 1) + ".jpg";
            byte[] jpeg = picture();
            outcome.uploads.put(name, jpeg);
            outcome.posts.add(new Post("im", addCapture(to, user, name, jpeg)));
        }
        return outcome;
    }

    /**
     * A message the centre holds (its history or one kept since), posted once more the way it was
     * posted when it arrived: "e" as "mid,time,to,code,content", "im" as
     * "mid,time,from,to,format,content".
     */
    public synchronized Outcome repost(int mid) {
        Outcome outcome = new Outcome();
        for (JsonObject message : mMessages) {
            if (message.get("mid").getAsInt() != mid) {
                continue;
            }
            String head = mid + "," + text(message, "time") + ",";
            if ("e".equals(text(message, "type"))) {
                outcome.posts.add(new Post("e", head + text(message, "to") + "," + text(message, "code") + ","
                        + text(message, "content")));
            } else {
                outcome.posts.add(new Post("im", head + text(message, "from") + "," + text(message, "to") + ","
                        + text(message, "format") + "," + text(message, "content")));
            }
        }
        return outcome;
    }

    /**
     * A command with a user code the panel does not know: it is posted back as sent, the panel's
     * state stays, and the panel answers with a "wrong code entry" event (cid 1461).
     */
    private Outcome wrongCode(Outcome outcome, String user, String to, String payload, String[] args) {
        outcome.posts.add(new Post("im", addIM(user, to, "cmd", payload)));
        outcome.posts.add(new Post("e", addCidEvent(to, "1461", args)));
        return outcome;
    }

    private boolean codeMatches(String tid, String[] args, int index) {
        JsonObject codes = mData.getAsJsonObject("codes");
        return args.length > index && codes.has(tid) && codes.get(tid).getAsString().equals(args[index]);
    }

    private static JsonObject runtimeOf(JsonObject thing) {
        JsonObject session = thing.getAsJsonObject("sessions").getAsJsonObject("1");
        if (!session.has("runtime")) {
            session.add("runtime", new JsonObject());
        }
        return session.getAsJsonObject("runtime");
    }

    /** The whole panel armed or disarmed: each of its areas takes that state. */
    private static void setAreas(JsonObject runtime, String stat) {
        if (!runtime.has("areas")) {
            return;
        }
        for (Map.Entry<String, JsonElement> area : runtime.getAsJsonObject("areas").entrySet()) {
            area.getValue().getAsJsonObject().addProperty("stat", stat);
            area.getValue().getAsJsonObject().addProperty("t_stat", now());
        }
    }

    private static boolean setZone(JsonObject runtime, String zone, boolean bypass) {
        if (runtime.has("zones") && runtime.getAsJsonObject("zones").has(zone)) {
            JsonObject zones = runtime.getAsJsonObject("zones").getAsJsonObject(zone);
            zones.addProperty("stat", bypass ? "bypass" : "normal");
            zones.addProperty("t_stat", now());
            return true;
        }
        if (runtime.has("z") && runtime.getAsJsonObject("z").has(zone)) {
            runtime.getAsJsonObject("z").getAsJsonObject(zone).addProperty("status", bypass ? "bypass" : "nm");
            return true;
        }
        return false;
    }

    private static boolean setOutput(JsonObject thing, JsonObject runtime, String output, int stat) {
        if (runtime.has("pnl") && runtime.getAsJsonObject("pnl").has("relay")
                && runtime.getAsJsonObject("pnl").getAsJsonObject("relay").has(output)) {
            runtime.getAsJsonObject("pnl").getAsJsonObject("relay").addProperty(output, stat);
            return true;
        }
        if (runtime.has("outputs") && runtime.getAsJsonObject("outputs").has(output)) {
            runtime.getAsJsonObject("outputs").getAsJsonObject(output).addProperty("stat", stat);
            return true;
        }
        return false;
    }

    /** Keeps an im message and returns its post body "mid,time,from,to,kind,payload". */
    private String addIM(String from, String to, String kind, String payload) {
        JsonObject message = newMessage("im", from, to);
        message.addProperty("format", kind);
        message.addProperty("content", payload);
        return message.get("mid").getAsString() + "," + message.get("time").getAsString() + ","
                + from + "," + to + "," + kind + "," + payload;
    }

    /** Keeps an event (format 8) sent to tid and returns its post body "mid,time,to,8,content". */
    private String addEvent(String to, String content) {
        JsonObject message = newMessage("e", "", to);
        message.addProperty("code", "8");
        message.addProperty("content", content);
        return message.get("mid").getAsString() + "," + message.get("time").getAsString() + "," + to + ",8," + content;
    }

    private String addCidEvent(String tid, String cid, String[] args) {
        JsonObject texts = mData.getAsJsonObject("cid-texts");
        String text = texts.has(cid) ? texts.get(cid).getAsString() : cid;
        if (("1570".equals(cid) || "3570".equals(cid)) && args.length > 2) {
            text = text + " " + args[2];
        }
        JsonObject usr = new JsonObject();
        usr.addProperty("eid", tid + "-" + (mLastMid + 1));
        usr.addProperty("cid", cid);
        usr.addProperty("uid", mAccount.get("account").getAsString());
        usr.addProperty("alarm_time", now());
        JsonObject msg = new JsonObject();
        msg.addProperty("dat", text);
        JsonObject event = new JsonObject();
        event.add("usr", usr);
        event.add("msg", msg);
        return addEvent(tid, event.toString());
    }

    /** The camera's picture of a channel, as a cim message from the thing to the user. */
    private String addCapture(String tid, String user, String name, byte[] jpeg) {
        JsonObject item = new JsonObject();
        item.addProperty("format", "jpg");
        item.addProperty("data", Base64.getEncoder().encodeToString(jpeg));
        item.addProperty("url", name);
        JsonArray content = new JsonArray();
        content.add(item);
        JsonObject cim = new JsonObject();
        cim.add("content", content);
        return addIM(tid, user, "cim", cim.toString());
    }

    /** Where devices put their pictures: the centre's host and its picture port (server-info). */
    public synchronized String getPictureServer() {
        return "http://" + mData.getAsJsonObject("server").get("host").getAsString() + ":"
                + mData.getAsJsonObject("server-info").get("default_jpg_download_port").getAsString();
    }

    private static byte[] picture() {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, 0x607080);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private JsonObject newMessage(String type, String from, String to) {
        JsonObject message = new JsonObject();
        message.add("mid", new JsonPrimitive(++mLastMid));
        message.addProperty("time", now());
        message.addProperty("type", type);
        message.addProperty("from", from);
        message.addProperty("to", to);
        mMessages.add(message);
        return message;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
