package com.welnonor.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the "JY" HTTPS cloud (port 8443 in the app; the lyx.curl client is pointed here by
 * the system property lyx.curl.base) and for the two outside look-ups the app makes: the domain
 * look-up opid2host and the version check. It keeps what it is sent in memory:
 * <ul>
 * <li>GET /appuser/register?mobile=&amp;name=&amp;push-token=: sends the phone a new SMS code
 * (kept in {@link #sentSms()} and printed), answers {"name","success"}; GET
 * /appuser/register?mobile=&amp;code=: with the code sent last (before it expires) logs the phone's
 * app user in (made on first login) and answers {"name","token"}; a wrong or expired code: 410.</li>
 * <li>/suggest/new (POST {type,title,content,meta}), /suggest/list (GET), /suggest/reply (POST
 * {content}), /suggest/close (GET), /suggest/evaluate (POST {score,content}), each with ?token= and
 * (but new and list) &amp;id=: the user's suggestions; each answers the suggestion (list: an array,
 * newest first). A missing, unknown or expired token: 403; another user's or unknown id: 404; a
 * reply to a closed or an evaluation of an open suggestion: 409.</li>
 * <li>POST /log/usage (a usage record, JSON), POST /log/crash (a crash trace): kept in
 * {@link #usageRecords()} and {@link #crashReports()}.</li>
 * <li>GET /opid2host?opid=: the domain's {"name","host","port"}, 404 when unknown.</li>
 * <li>GET /api/get-last-version?model=&amp;level=: {"result":0,"data":{name,versionCode,
 * description,durl}} with durl on this server (/app/&lt;file&gt;), {"result":1} when none;
 * GET /app/&lt;file&gt;: the update package.</li>
 * </ul>
 * Data: classpath jy-cloud.json and the packages in jy-cloud/, or the file named by the system
 * property {@code jy.cloud.data} (packages in the folder jy-cloud/ beside it).
 */
public class JyCloudStandIn {

    static class AppUser {
        String userid;
        String mobile;
        String name;
        String pushToken;
    }

    static class SmsCode {
        String code;
        String name;
        String pushToken;
        long expires;
    }

    /** One SMS the stand-in "sent": the phone and its code. */
    public static class Sms {
        public final String mobile;
        public final String code;

        Sms(String mobile, String code) {
            this.mobile = mobile;
            this.code = code;
        }
    }

    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final SecureRandom sRandom = new SecureRandom();

    private static final Map<String, AppUser> sUsersByMobile = new LinkedHashMap<>();
    private static final Map<String, String> sTokenUsers = new LinkedHashMap<>();
    private static final Map<String, Long> sTokenExpires = new LinkedHashMap<>();
    private static final Map<String, SmsCode> sCodes = new LinkedHashMap<>();
    private static final List<Sms> sSentSms = new ArrayList<>();
    private static final Map<String, JsonObject> sSuggestions = new LinkedHashMap<>();
    private static final Map<String, JsonObject> sDomains = new LinkedHashMap<>();
    private static final List<JsonObject> sVersions = new ArrayList<>();
    private static final List<String> sUsage = new ArrayList<>();
    private static final List<String> sCrashes = new ArrayList<>();
    private static long sCodeTtl;
    private static long sTokenTtl;
    private static int sNextSuggest;
    private static int sNextUser;

    static void install() {
        load();
        StubServer.addHandler("/appuser/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                register(exchange);
            }
        });
        StubServer.addHandler("/suggest/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                suggest(exchange);
            }
        });
        StubServer.addHandler("/log/usage", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                keep(exchange, sUsage);
            }
        });
        StubServer.addHandler("/log/crash", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                keep(exchange, sCrashes);
            }
        });
        StubServer.addHandler("/opid2host", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                domain(exchange);
            }
        });
        StubServer.addHandler("/api/get-last-version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                version(exchange);
            }
        });
        StubServer.addHandler("/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                appPackage(exchange);
            }
        });
    }

    /** The usage records posted so far (JSON bodies), oldest first. */
    public static synchronized List<String> usageRecords() {
        return new ArrayList<>(sUsage);
    }

    /** The crash traces posted so far, oldest first. */
    public static synchronized List<String> crashReports() {
        return new ArrayList<>(sCrashes);
    }

    /** The SMS codes sent so far, oldest first (the phone's inbox). */
    public static synchronized List<Sms> sentSms() {
        return new ArrayList<>(sSentSms);
    }

    private static synchronized void load() {
        sUsersByMobile.clear();
        sTokenUsers.clear();
        sTokenExpires.clear();
        sCodes.clear();
        sSentSms.clear();
        sSuggestions.clear();
        sDomains.clear();
        sVersions.clear();
        sUsage.clear();
        sCrashes.clear();
        sNextSuggest = 1000;
        sNextUser = 1000;
        JsonObject data = new Gson().fromJson(new String(read(null), StandardCharsets.UTF_8), JsonObject.class);
        sCodeTtl = (data.has("sms-code-ttl-seconds") ? data.get("sms-code-ttl-seconds").getAsLong() : 300) * 1000;
        sTokenTtl = (data.has("token-ttl-days") ? data.get("token-ttl-days").getAsLong() : 30) * 24 * 3600 * 1000;
        for (JsonElement element : array(data, "app-users")) {
            JsonObject item = element.getAsJsonObject();
            AppUser user = new AppUser();
            user.userid = item.get("userid").getAsString();
            user.mobile = item.get("mobile").getAsString();
            user.name = item.has("name") ? item.get("name").getAsString() : user.mobile;
            sUsersByMobile.put(user.mobile, user);
            sNextUser = Math.max(sNextUser, number(user.userid));
            for (JsonElement token : array(item, "tokens")) {
                JsonObject t = token.getAsJsonObject();
                sTokenUsers.put(t.get("token").getAsString(), user.userid);
                sTokenExpires.put(t.get("token").getAsString(), parseUtc(t.get("expires").getAsString()));
            }
        }
        for (JsonElement element : array(data, "suggestions")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (!item.has("post")) {
                item.add("post", new JsonArray());
            }
            sSuggestions.put(item.get("id").getAsString(), item);
            sNextSuggest = Math.max(sNextSuggest, number(item.get("id").getAsString()));
        }
        for (JsonElement element : array(data, "domains")) {
            JsonObject item = element.getAsJsonObject();
            sDomains.put(item.get("opid").getAsString(), item);
        }
        for (JsonElement element : array(data, "versions")) {
            sVersions.add(element.getAsJsonObject());
        }
    }

    // ---- app users -------------------------------------------------------------------------

    private static void register(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String mobile = query.get("mobile");
        if (mobile == null || mobile.isEmpty()) {
            StubServer.sendText(exchange, 400, "{\"err\":\"mobile required\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        synchronized (JyCloudStandIn.class) {
            if (!query.containsKey("code")) {
                SmsCode sms = new SmsCode();
                sms.code = String.format(Locale.ROOT, "%06d", sRandom.nextInt(1000000));
                // the app URL-encodes the name itself before the client encodes the query
                String name = query.get("name");
                sms.name = name != null && name.contains("%") ? URLDecoder.decode(name, StandardCharsets.UTF_8) : name;
                sms.pushToken = query.get("push-token");
                sms.expires = System.currentTimeMillis() + sCodeTtl;
                sCodes.put(mobile, sms);
                sSentSms.add(new Sms(mobile, sms.code));
                System.out.println("[jy-cloud] SMS to " + mobile + ": " + sms.code);
                answer.addProperty("name", sms.name);
                answer.addProperty("success", "true");
            } else {
                SmsCode sms = sCodes.get(mobile);
                if (sms == null || sms.expires < System.currentTimeMillis() || !sms.code.equals(query.get("code"))) {
                    StubServer.sendText(exchange, 410, "{\"err\":\"wrong or expired code\"}");
                    return;
                }
                sCodes.remove(mobile);
                AppUser user = sUsersByMobile.get(mobile);
                if (user == null) {
                    user = new AppUser();
                    user.userid = "AU-" + (++sNextUser);
                    user.mobile = mobile;
                    sUsersByMobile.put(mobile, user);
                }
                if (sms.name != null && !sms.name.isEmpty()) {
                    user.name = sms.name;
                }
                if (sms.pushToken != null && !sms.pushToken.isEmpty()) {
                    user.pushToken = sms.pushToken;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                sTokenUsers.put(token, user.userid);
                sTokenExpires.put(token, System.currentTimeMillis() + sTokenTtl);
                answer.addProperty("name", user.name);
                answer.addProperty("token", token);
            }
        }
        StubServer.sendText(exchange, 200, answer.toString());
    }

    /** The app user of the request's token, or null (then 403 has been answered). */
    private static AppUser user(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = query.get("token");
        AppUser found = null;
        synchronized (JyCloudStandIn.class) {
            Long expires = token == null ? null : sTokenExpires.get(token);
            if (expires != null && expires > System.currentTimeMillis()) {
                String userid = sTokenUsers.get(token);
                for (AppUser user : sUsersByMobile.values()) {
                    if (user.userid.equals(userid)) {
                        found = user;
                    }
                }
            }
        }
        if (found == null) {
            StubServer.sendText(exchange, 403, "{\"err\":\"authentication expired\"}");
        }
        return found;
    }

    // ---- suggestions -----------------------------------------------------------------------

    private static void suggest(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String action = exchange.getRequestURI().getPath().substring("/suggest/".length());
        AppUser user = user(exchange, query);
        if (user == null) {
            return;
        }
        if ("list".equals(action)) {
            JsonArray list = new JsonArray();
            synchronized (JyCloudStandIn.class) {
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject suggestion : sSuggestions.values()) {
                    if (user.userid.equals(suggestion.get("userid").getAsString())) {
                        mine.add(suggestion);
                    }
                }
                Collections.reverse(mine);
                for (JsonObject suggestion : mine) {
                    list.add(suggestion);
                }
            }
            StubServer.sendText(exchange, 200, list.toString());
            return;
        }
        JsonObject body = null;
        if ("new".equals(action) || "reply".equals(action) || "evaluate".equals(action)) {
            try {
                body = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            } catch (JsonParseException e) {
                body = null;
            }
            if (body == null) {
                StubServer.sendText(exchange, 400, "{\"err\":\"JSON body required\"}");
                return;
            }
        }
        String answer;
        synchronized (JyCloudStandIn.class) {
            JsonObject suggestion;
            if ("new".equals(action)) {
                if (text(body, "title").isEmpty() || text(body, "content").isEmpty()) {
                    StubServer.sendText(exchange, 400, "{\"err\":\"title and content required\"}");
                    return;
                }
                suggestion = new JsonObject();
                suggestion.addProperty("id", "S" + (++sNextSuggest));
                suggestion.addProperty("userid", user.userid);
                suggestion.addProperty("type", text(body, "type"));
                suggestion.addProperty("title", text(body, "title"));
                suggestion.addProperty("content", text(body, "content"));
                suggestion.addProperty("time", utcNow());
                suggestion.addProperty("closed", false);
                suggestion.addProperty("score", 0);
                suggestion.addProperty("evaluate", "");
                suggestion.add("post", new JsonArray());
                if (body.has("meta")) {
                    suggestion.add("meta", body.get("meta"));
                }
                sSuggestions.put(suggestion.get("id").getAsString(), suggestion);
            } else {
                suggestion = sSuggestions.get(String.valueOf(query.get("id")));
                if (suggestion == null || !user.userid.equals(suggestion.get("userid").getAsString())) {
                    StubServer.sendText(exchange, 404, "{\"err\":\"suggestion not found\"}");
                    return;
                }
                boolean closed = suggestion.get("closed").getAsBoolean();
                if ("reply".equals(action)) {
                    if (closed) {
                        StubServer.sendText(exchange, 409, "{\"err\":\"suggestion closed\"}");
                        return;
                    }
                    JsonObject post = new JsonObject();
                    post.addProperty("user", user.name);
                    post.addProperty("userid", user.userid);
                    post.addProperty("time", utcNow());
                    post.addProperty("content", text(body, "content"));
                    suggestion.getAsJsonArray("post").add(post);
                } else if ("close".equals(action)) {
                    suggestion.addProperty("closed", true);
                } else if ("evaluate".equals(action)) {
                    if (!closed) {
                        StubServer.sendText(exchange, 409, "{\"err\":\"suggestion open\"}");
                        return;
                    }
                    suggestion.addProperty("score", body.has("score") ? body.get("score").getAsFloat() : 0);
                    suggestion.addProperty("evaluate", text(body, "content"));
                } else {
                    StubServer.sendText(exchange, 404, "{\"err\":\"unknown path\"}");
                    return;
                }
            }
            answer = suggestion.toString();
        }
        StubServer.sendText(exchange, 200, answer);
    }

    // ---- logs ------------------------------------------------------------------------------

    private static void keep(HttpExchange exchange, List<String> into) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            StubServer.sendText(exchange, 405, "{\"err\":\"POST only\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.isEmpty()) {
            StubServer.sendText(exchange, 400, "{\"err\":\"empty body\"}");
            return;
        }
        synchronized (JyCloudStandIn.class) {
            into.add(body);
        }
        StubServer.sendText(exchange, 200, "{\"code\":0}");
    }

    // ---- domain look-up and version check ---------------------------------------------------

    private static void domain(HttpExchange exchange) throws IOException {
        JsonObject domain = sDomains.get(String.valueOf(StubServer.query(exchange).get("opid")));
        if (domain == null) {
            StubServer.sendText(exchange, 404, "{\"err\":\"unknown opid\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("name", domain.has("name") ? domain.get("name").getAsString() : "");
        answer.addProperty("host", domain.get("host").getAsString());
        answer.addProperty("port", domain.get("port").getAsInt());
        StubServer.sendText(exchange, 200, answer.toString());
    }

    private static void version(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        JsonObject latest = null;
        for (JsonObject version : sVersions) {
            if (version.get("model").getAsString().equals(query.get("model"))
                    && (!query.containsKey("level") || version.get("level").getAsString().equals(query.get("level")))
                    && (latest == null || version.get("versionCode").getAsInt() > latest.get("versionCode").getAsInt())) {
                latest = version;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", latest == null ? 1 : 0);
        if (latest != null) {
            JsonObject data = new JsonObject();
            data.addProperty("name", latest.get("name").getAsString());
            data.addProperty("versionCode", latest.get("versionCode").getAsInt());
            data.addProperty("description", latest.get("description").getAsString());
            String host = exchange.getRequestHeaders().getFirst("Host");
            data.addProperty("durl", "http://" + (host != null ? host : "127.0.0.1:" + StubServer.port())
                    + "/app/" + latest.get("file").getAsString());
            answer.add("data", data);
        }
        StubServer.sendText(exchange, 200, answer.toString());
    }

    private static void appPackage(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/app/".length());
        byte[] bytes = null;
        for (JsonObject version : sVersions) {
            if (version.get("file").getAsString().equals(file)) {
                bytes = read(file);
            }
        }
        if (bytes == null) {
            StubServer.sendText(exchange, 404, "{\"err\":\"file not found\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString().trim() : "";
    }

    private static JsonArray array(JsonObject data, String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    private static int number(String id) {
        String digits = id.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static long parseUtc(String time) {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException("bad time in jy-cloud data: " + time, e);
        }
    }

    /** The data file (name null) or an update package from jy-cloud/. */
    private static byte[] read(String name) {
        String data = System.getProperty("jy.cloud.data");
        try {
            InputStream in;
            if (data != null && !data.isEmpty()) {
                File file = name == null ? new File(data) : new File(new File(data).getAbsoluteFile().getParentFile(), "jy-cloud/" + name);
                in = new FileInputStream(file);
            } else {
                in = JyCloudStandIn.class.getClassLoader().getResourceAsStream(name == null ? "jy-cloud.json" : "jy-cloud/" + name);
            }
            if (in == null) {
                throw new IllegalStateException("stand-in data not found: " + (name == null ? "jy-cloud.json" : name));
            }
            try (InputStream stream = in) {
                return stream.readAllBytes();
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data cannot be read: " + name, e);
        }
    }
}
