package com.welnonor.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the detector CMS/stream server that DetPlayer, DetTalker and the live screens call.
 * It keeps the streams, clips and recordings of its data file in memory and serves them in the CMS
 * format that CMSParser reads:
 * <ul>
 * <li>GET /stream/&lt;id&gt;: the live stream: the stream's stored recording sent in a loop, paced
 * by its timestamps, the header ts being the time of the request; tracks switched off are left out.</li>
 * <li>GET /file/&lt;fid&gt;?start=&amp;duration=: an alarm clip: the parts of the recording from
 * start seconds before the clip's alarm time, duration seconds long, then the closing boundary.</li>
 * <li>GET /cms/record/download?tid=&amp;file=: a stored recording as it is, from its Range
 * (answered with 200, as DetPlayer expects).</li>
 * <li>GET /talk/request?streamId=: {"code":0} when the stream is free to talk, 1 while a talk is open.</li>
 * <li>POST /talk/&lt;id&gt;: a talk upload (CMS audio parts); the stream is talking until it ends.</li>
 * <li>GET /stream/control?id=&amp;track-&lt;n&gt;=on|off: switches a track of the live stream.</li>
 * <li>GET /stream/status?id=: the stream's state (online, tracks, talking, viewers, talk bytes).</li>
 * <li>GET /record/query-by-time-range?ch=&amp;from=&amp;to=: the stored recordings of the channel
 * in the range (the detector session's record list).</li>
 * <li>GET /cms/query-clip-by-tag?tag-name=&amp;tag-value=&amp;token=: the clips with that tag (the
 * alarm's eid) and their streams.</li>
 * <li>GET /download/&lt;name&gt;?sid=: a snapshot image (PUT/POST stores one).</li>
 * <li>PUT /timeline/&lt;tid&gt;: registers the thing's streams ({"streams":{"ch1":{...}}})
 * and answers their new ids ({"ch1":"&lt;id&gt;"}); such a stream has no recording: a source pushes
 * CMS parts to it (POST /stream/&lt;id&gt;, counted as talk bytes while it lasts).</li>
 * <li>GET /cms/status?token=: {"status": the server's state, "normal" unless the data's "status"
 * says "paused" or "fault"}.</li>
 * </ul>
 * Requests without a token (header or query) get 401. Data: classpath cms/cms.json, the
 * recordings beside it and the snapshots in download/, or the folder named by the system property {@code stub.cms.data}.
 */
public class CmsStandIn {

    static class StreamState {
        String id;
        String tid;
        int ch;
        CmsRecording recording;
        volatile boolean online;
        final Map<String, Boolean> tracks = new ConcurrentHashMap<>();
        volatile boolean talking;
        volatile long talkBytes;
        volatile int viewers;
    }

    static class Clip {
        String fid;
        CmsRecording recording;
        long alarm;
        String stream;
        /** when the clip's recording starts, in real time (ms, UTC) */
        long time;
        final Map<String, String> tags = new LinkedHashMap<>();
    }

    /** A stored recording named "ch&lt;n&gt;-&lt;yyyyMMddHHmmss&gt;-&lt;yyyyMMddHHmmss&gt;.cms". */
    private static final Pattern RECORD_NAME = Pattern.compile("ch(\\d+)-(\\d{14})-(\\d{14})\\.cms");

    private static final Map<String, StreamState> sStreams = new ConcurrentHashMap<>();
    private static final Map<String, Clip> sClips = new ConcurrentHashMap<>();
    private static final Map<String, CmsRecording> sRecords = new ConcurrentHashMap<>();
    private static final Map<String, String> sRecordOwners = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> sSnapshots = new ConcurrentHashMap<>();
    private static volatile String sStatus = "normal";

    static void install() {
        load();
        StubServer.addHandler("/cms/status", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (authorized(exchange)) {
                    JsonObject result = new JsonObject();
                    result.addProperty("status", sStatus);
                    StubServer.sendText(exchange, 200, result.toString());
                }
            }
        });
        StubServer.addHandler("/stream/control", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                control(exchange);
            }
        });
        StubServer.addHandler("/stream/status", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                status(exchange);
            }
        });
        StubServer.addHandler("/stream/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                live(exchange);
            }
        });
        StubServer.addHandler("/file/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                clip(exchange);
            }
        });
        StubServer.addHandler("/cms/record/download", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                download(exchange);
            }
        });
        StubServer.addHandler("/record/query-by-time-range", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                queryRecords(exchange);
            }
        });
        StubServer.addHandler("/cms/query-clip-by-tag", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                queryClips(exchange);
            }
        });
        StubServer.addHandler("/download/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                snapshot(exchange);
            }
        });
        StubServer.addHandler("/talk/request", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                talkRequest(exchange);
            }
        });
        StubServer.addHandler("/timeline/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                register(exchange);
            }
        });
        StubServer.addHandler("/talk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                talk(exchange);
            }
        });
    }

    private static synchronized void load() {
        sStreams.clear();
        sClips.clear();
        sRecords.clear();
        sRecordOwners.clear();
        sSnapshots.clear();
        Map<String, CmsRecording> sources = new LinkedHashMap<>();
        JsonObject data = new Gson().fromJson(new String(read("cms.json"), StandardCharsets.UTF_8), JsonObject.class);
        sStatus = data.has("status") ? data.get("status").getAsString() : "normal";
        for (JsonElement element : array(data, "streams")) {
            JsonObject item = element.getAsJsonObject();
            StreamState state = new StreamState();
            state.id = item.get("id").getAsString();
            state.tid = item.has("tid") ? item.get("tid").getAsString() : null;
            state.ch = item.has("ch") ? item.get("ch").getAsInt() : 1;
            state.online = !item.has("online") || item.get("online").getAsBoolean();
            state.recording = source(sources, item.get("source").getAsString());
            for (CmsRecording.Block block : state.recording.blocks) {
                state.tracks.put(block.track, Boolean.TRUE);
            }
            sStreams.put(state.id, state);
        }
        for (JsonElement element : array(data, "clips")) {
            JsonObject item = element.getAsJsonObject();
            Clip clip = new Clip();
            clip.fid = item.get("fid").getAsString();
            clip.recording = source(sources, item.get("source").getAsString());
            clip.alarm = item.get("alarm").getAsLong();
            clip.stream = item.has("stream") ? item.get("stream").getAsString() : null;
            clip.time = item.has("time") ? Instant.parse(item.get("time").getAsString()).toEpochMilli()
                    : clip.recording.baseTimestamp();
            if (item.has("tags")) {
                for (Map.Entry<String, JsonElement> tag : item.getAsJsonObject("tags").entrySet()) {
                    clip.tags.put(tag.getKey(), tag.getValue().getAsString());
                }
            }
            sClips.put(clip.fid, clip);
        }
        for (JsonElement element : array(data, "snapshots")) {
            String name = element.getAsString();
            sSnapshots.put(name, read("download/" + name));
        }
        for (JsonElement element : array(data, "records")) {
            JsonObject item = element.getAsJsonObject();
            String file = item.get("file").getAsString();
            sRecords.put(file, source(sources, item.get("source").getAsString()));
            if (item.has("tid")) {
                sRecordOwners.put(file, item.get("tid").getAsString());
            }
        }
    }

    private static JsonArray array(JsonObject data, String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    private static CmsRecording source(Map<String, CmsRecording> sources, String name) {
        CmsRecording recording = sources.get(name);
        if (recording == null) {
            recording = new CmsRecording(read(name));
            sources.put(name, recording);
        }
        return recording;
    }

    private static byte[] read(String name) {
        String dir = System.getProperty("stub.cms.data");
        try {
            InputStream in = dir != null && !dir.isEmpty() ? new FileInputStream(new File(dir, name))
                    : CmsStandIn.class.getClassLoader().getResourceAsStream("cms/" + name);
            if (in == null) {
                throw new IllegalStateException("stand-in data not found: cms/" + name);
            }
            try (InputStream stream = in) {
                return stream.readAllBytes();
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data cannot be read: " + name, e);
        }
    }

    private static boolean authorized(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        if (token == null || token.isEmpty()) {
            token = StubServer.query(exchange).get("token");
        }
        if (token == null || token.isEmpty()) {
            StubServer.sendText(exchange, 401, "{\"code\":401,\"err\":\"token required\"}");
            return false;
        }
        return true;
    }

    private static String lastSegment(HttpExchange exchange, String prefix) {
        String path = exchange.getRequestURI().getPath();
        return path.length() > prefix.length() ? path.substring(prefix.length()) : "";
    }

    private static void live(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        final StreamState state = sStreams.get(lastSegment(exchange, "/stream/"));
        if (state == null) {
            StubServer.sendText(exchange, 404, "{\"code\":404,\"err\":\"stream not found\"}");
            return;
        }
        if (state.recording == null) {
            if ("POST".equals(exchange.getRequestMethod())) {
                source(exchange, state);
            } else {
                StubServer.sendText(exchange, 503, "{\"code\":503,\"err\":\"no source recording\"}");
            }
            return;
        }
        if (!state.online) {
            StubServer.sendText(exchange, 503, "{\"code\":503,\"err\":\"stream offline\"}");
            return;
        }
        String boundary = UUID.randomUUID().toString().replace("-", "");
        CmsRecording recording = state.recording;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream os = exchange.getResponseBody();
        long start = System.currentTimeMillis();
        state.viewers++;
        try {
            os.write(CmsRecording.streamHeader(boundary, start, recording.track(), 0));
            os.flush();
            long loopLength = recording.loopLength();
            long first = recording.blocks.isEmpty() ? 0 : recording.blocks.get(0).ts;
            for (long loop = 0; state.online && !recording.blocks.isEmpty(); loop++) {
                for (CmsRecording.Block block : recording.blocks) {
                    long ts = loop * loopLength + block.ts - first;
                    long wait = ts - (System.currentTimeMillis() - start);
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                    if (!Boolean.FALSE.equals(state.tracks.get(block.track))) {
                        os.write(CmsRecording.part(boundary, ts, block));
                        os.flush();
                    }
                }
            }
            os.write(CmsRecording.end(boundary));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            state.viewers--;
        }
    }

    private static void register(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        JsonObject body = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        JsonObject answer = new JsonObject();
        if (body != null && body.has("streams")) {
            for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject("streams").entrySet()) {
                StreamState state = new StreamState();
                state.id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                state.tid = lastSegment(exchange, "/timeline/");
                state.ch = (int) parseLong(entry.getKey().replaceAll("\\D", ""), 1);
                state.online = true;
                sStreams.put(state.id, state);
                answer.addProperty(entry.getKey(), state.id);
            }
        }
        StubServer.sendText(exchange, 200, answer.toString());
    }

    /**
     * A source's push to a registered stream, read by its l: lengths while it lasts.
     */
    private static void source(HttpExchange exchange, StreamState state) throws IOException {
        state.talking = true;
        readParts(exchange, state);
    }

    private static void clip(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Clip clip = sClips.get(lastSegment(exchange, "/file/"));
        if (clip == null) {
            StubServer.sendText(exchange, 404, "{\"code\":404,\"err\":\"file not found\"}");
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        long before = parseLong(query.get("start"), 10) * 1000;
        long duration = parseLong(query.get("duration"), 30) * 1000;
        CmsRecording recording = clip.recording;
        // the clip's frames in real time: the recording's own time moved to clip.time
        long base = clip.time;
        long from = clip.alarm - recording.baseTimestamp() + clip.time - before;
        long to = from + duration;
        String boundary = UUID.randomUUID().toString().replace("-", "");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream os = exchange.getResponseBody();
        os.write(CmsRecording.streamHeader(boundary, base, recording.track(), duration));
        for (CmsRecording.Block block : recording.blocks) {
            long time = base + block.ts;
            if (time >= from && time <= to) {
                os.write(CmsRecording.part(boundary, block.ts, block));
            }
        }
        os.write(CmsRecording.end(boundary));
        os.close();
    }

    private static void download(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        String file = query.get("file");
        CmsRecording recording = file == null ? null : sRecords.get(file);
        String owner = file == null ? null : sRecordOwners.get(file);
        if (recording == null || (owner != null && !owner.equals(query.get("tid")))) {
            StubServer.sendText(exchange, 404, "{\"code\":404,\"err\":\"record not found\"}");
            return;
        }
        byte[] bytes = recording.bytes;
        int from = 0;
        int to = bytes.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = (int) Math.min(parseLong(ends[0], 0), bytes.length);
            if (ends.length > 1 && !ends[1].isEmpty()) {
                to = (int) Math.min(parseLong(ends[1], to), bytes.length - 1);
            }
        }
        int length = Math.max(0, to - from + 1);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        if (length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(bytes, from, length);
            os.close();
        }
    }

    /**
     * The device session's record list: the stored recordings of channel ch that overlap from..to
     * (yyyyMMdd for a whole day, or yyyyMMddHHmmss), oldest first, as {"result":[{file,size}]}.
     */
    private static void queryRecords(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String ch = query.get("ch");
        String from = query.get("from");
        String to = query.get("to");
        if (ch == null || from == null || to == null || !from.matches("\\d{8}|\\d{14}") || !to.matches("\\d{8}|\\d{14}")) {
            StubServer.sendText(exchange, 400, "{\"code\":400,\"err\":\"ch, from and to required\"}");
            return;
        }
        from = from.length() == 8 ? from + "000000" : from;
        to = to.length() == 8 ? to + "235959" : to;
        List<String> files = new ArrayList<>();
        for (String file : sRecords.keySet()) {
            Matcher matcher = RECORD_NAME.matcher(file);
            if (matcher.matches() && matcher.group(1).equals(ch)
                    && matcher.group(2).compareTo(to) <= 0 && matcher.group(3).compareTo(from) >= 0) {
                files.add(file);
            }
        }
        Collections.sort(files, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.substring(a.indexOf('-')).compareTo(b.substring(b.indexOf('-')));
            }
        });
        JsonArray result = new JsonArray();
        for (String file : files) {
            JsonObject item = new JsonObject();
            item.addProperty("file", file);
            item.addProperty("size", sRecords.get(file).bytes.length);
            result.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        StubServer.sendText(exchange, 200, answer.toString());
    }

    /**
     * The clips carrying the tag tag-name=tag-value: {"clips":[{fid,stream,track,ts_from,ts_to}],
     * "streams":{id:{timeline,meta:{dev:{videos}}}}}; track and timeline are the stream's tid,
     * ts_from..ts_to the clip's span as UTC time.
     */
    private static void queryClips(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        String name = query.get("tag-name");
        String value = query.get("tag-value");
        JsonArray clips = new JsonArray();
        JsonObject streams = new JsonObject();
        for (Clip clip : sClips.values()) {
            StreamState stream = clip.stream == null ? null : sStreams.get(clip.stream);
            if (name == null || value == null || stream == null || !value.equals(clip.tags.get(name))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("fid", clip.fid);
            item.addProperty("stream", stream.id);
            item.addProperty("track", stream.tid);
            item.addProperty("ts_from", Instant.ofEpochMilli(clip.time).toString());
            item.addProperty("ts_to", Instant.ofEpochMilli(clip.time + clip.recording.loopLength()).toString());
            clips.add(item);
            JsonObject dev = new JsonObject();
            dev.addProperty("videos", "ch" + stream.ch);
            JsonObject meta = new JsonObject();
            meta.add("dev", dev);
            JsonObject info = new JsonObject();
            info.addProperty("timeline", stream.tid);
            info.add("meta", meta);
            streams.add(stream.id, info);
        }
        JsonObject answer = new JsonObject();
        answer.add("clips", clips);
        answer.add("streams", streams);
        StubServer.sendText(exchange, 200, answer.toString());
    }

    /**
     * GET /download/&lt;name&gt;?sid=: a snapshot image the alarm screens show; PUT or POST stores
     * one (the body) under that name.
     */
    private static void snapshot(HttpExchange exchange) throws IOException {
        String name = lastSegment(exchange, "/download/");
        String method = exchange.getRequestMethod();
        if ("PUT".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) {
            sSnapshots.put(name, exchange.getRequestBody().readAllBytes());
            StubServer.sendText(exchange, 200, "{\"code\":0}");
            return;
        }
        String sid = StubServer.query(exchange).get("sid");
        if (sid == null || sid.isEmpty()) {
            StubServer.sendText(exchange, 401, "{\"code\":401,\"err\":\"sid required\"}");
            return;
        }
        byte[] bytes = sSnapshots.get(name);
        if (bytes == null) {
            StubServer.sendText(exchange, 404, "{\"code\":404,\"err\":\"image not found\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static void talkRequest(HttpExchange exchange) throws IOException {
        StreamState state = sStreams.get(String.valueOf(StubServer.query(exchange).get("streamId")));
        if (state == null) {
            StubServer.sendText(exchange, 200, "{\"code\":404,\"err\":\"stream not found\"}");
        } else if (state.talking) {
            StubServer.sendText(exchange, 200, "{\"code\":1,\"err\":\"busy\"}");
        } else {
            StubServer.sendText(exchange, 200, "{\"code\":0}");
        }
    }

    /**
     * Reads the uploaded CMS audio by its l: lengths while the upload lasts.
     */
    private static void talk(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        StreamState state = sStreams.get(lastSegment(exchange, "/talk/"));
        if (state == null) {
            StubServer.sendText(exchange, 404, "{\"code\":404,\"err\":\"stream not found\"}");
            return;
        }
        synchronized (state) {
            if (state.talking) {
                StubServer.sendText(exchange, 409, "{\"code\":1,\"err\":\"busy\"}");
                return;
            }
            state.talking = true;
        }
        readParts(exchange, state);
    }

    /**
     * Reads the body by its l: lengths into the stream's talk count, ends the talk and answers with
     * the number of parts read.
     */
    private static void readParts(HttpExchange exchange, StreamState state) throws IOException {
        int blocks = 0;
        try {
            InputStream in = exchange.getRequestBody();
            String line;
            int partLength = -1;
            while ((line = readLine(in)) != null) {
                if (line.startsWith("l:")) {
                    partLength = Integer.parseInt(line.substring(2).trim());
                } else if (line.isEmpty() && partLength >= 0) {
                    state.talkBytes += in.readNBytes(partLength).length;
                    blocks++;
                    partLength = -1;
                }
            }
        } finally {
            state.talking = false;
        }
        StubServer.sendText(exchange, 200, "{\"code\":0,\"blocks\":" + blocks + "}");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void control(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        StreamState state = sStreams.get(String.valueOf(query.get("id")));
        if (state == null) {
            StubServer.sendText(exchange, 200, "{\"code\":404,\"err\":\"stream not found\"}");
            return;
        }
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (entry.getKey().startsWith("track-")) {
                state.tracks.put(entry.getKey().substring(6), "on".equalsIgnoreCase(entry.getValue()));
            }
        }
        StubServer.sendText(exchange, 200, "{\"code\":0}");
    }

    private static void status(HttpExchange exchange) throws IOException {
        StreamState state = sStreams.get(String.valueOf(StubServer.query(exchange).get("id")));
        if (state == null) {
            StubServer.sendText(exchange, 200, "{\"code\":404,\"err\":\"stream not found\"}");
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.addProperty("id", state.id);
        result.addProperty("tid", state.tid);
        result.addProperty("ch", state.ch);
        result.addProperty("online", state.online);
        JsonObject tracks = new JsonObject();
        for (Map.Entry<String, Boolean> entry : state.tracks.entrySet()) {
            tracks.addProperty(entry.getKey(), entry.getValue() ? "on" : "off");
        }
        result.add("tracks", tracks);
        result.addProperty("talking", state.talking);
        result.addProperty("talkBytes", state.talkBytes);
        result.addProperty("viewers", state.viewers);
        StubServer.sendText(exchange, 200, result.toString());
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
