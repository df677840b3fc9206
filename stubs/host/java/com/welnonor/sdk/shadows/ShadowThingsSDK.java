package com.welnonor.sdk.shadows;

import android.os.Handler;
import android.os.Looper;

import com.welnonor.sdk.ThingsSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric shadow of com.welnonor.sdk.ThingsSDK's native methods: the host's stand-in for the
 * native jySdk centre client (the JVM cannot load it). It talks to the plain AlarmCentre stand-in
 * and answers through ThingsSDK's private static relays (onConnect, followedUpdate, onResponse,
 * onVarsPost, onThingsPost) the way the native library would, always later, on the main looper.
 * A request with an address (a device session, "host:port") is sent as HTTP GET to that address;
 * a snapshot the centre's device takes is put on the picture server (server-info) before its message.
 */
@Implements(ThingsSDK.class)
public class ShadowThingsSDK {
    /** followed-list flow codes */
    public static final int FLOW_START = 17;
    public static final int FLOW_END = 18;
    public static final int FLOW_NEW = 19;
    public static final int FLOW_REMOVE = 20;

    private static AlarmCentre sCentre;
    private static final AtomicInteger sRequestId = new AtomicInteger();
    private static final AtomicInteger sThingId = new AtomicInteger();
    private static String sAddress;
    private static String sAccount;
    private static String sPassword;
    private static boolean sConnecting;

    /** The centre stand-in, loaded from its data file on first use. */
    public static synchronized AlarmCentre getCentre() {
        if (sCentre == null) {
            sCentre = AlarmCentre.load();
        }
        return sCentre;
    }

    /**
     * The native library loaded afresh: Android starts each process with new native state, and
     * App.onCreate loads it (each test has a new App). The centre data is read again, so no test
     * sees what another one changed. Robolectric never calls the @Resetter of a shadow named in
     * robolectric.properties, so this is where the stand-in starts over.
     */
    @Implementation
    protected static void init() {
        reset();
    }

    @Resetter
    public static synchronized void reset() {
        sCentre = null;
        sAddress = null;
        sAccount = null;
        sPassword = null;
        sConnecting = false;
    }

    @Implementation
    protected static int newThing() {
        return sThingId.incrementAndGet();
    }

    @Implementation
    protected static void setDebug(boolean enable) {
    }

    /** The client's login: the address rule "host:&lt;ip&gt;;port:&lt;port&gt;", account, password. */
    @Implementation
    protected static void setLoginInfo(String address, String account, String password) {
        sAddress = address;
        sAccount = account;
        sPassword = password;
    }

    @Implementation
    protected static void connectServer() {
        sConnecting = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!sConnecting) {
                    return;
                }
                AlarmCentre centre = getCentre();
                int result = centre.connect(sAddress, sAccount, sPassword);
                if (result != AlarmCentre.CONNECT_OK) {
                    relay("onConnect", ClassParameter.from(int.class, result),
                            ClassParameter.from(byte[].class, new byte[0]));
                    return;
                }
                relay("onConnect", ClassParameter.from(int.class, result),
                        ClassParameter.from(byte[].class, bytes(centre.getSession())));
                flow(FLOW_START, "");
                for (String tid : centre.getFollowed()) {
                    flow(FLOW_NEW, tid);
                }
                flow(FLOW_END, "");
            }
        });
    }

    @Implementation
    protected static void cancelConnectServer() {
        sConnecting = false;
        getCentre().disconnect();
    }

    @Implementation
    protected static void releaseThing() {
    }

    @Implementation
    protected static String getSyncVar(String tid, String path) {
        return getCentre().getVar(tid, path);
    }

    @Implementation
    protected static void syncVar(String varName) {
    }

    @Implementation
    protected static int setLocalVars(String name, String value) {
        return 0;
    }

    @Implementation
    protected static int request(final String address, final String cmd, final String context) {
        final int id = sRequestId.incrementAndGet();
        if (address == null || address.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    AlarmCentre.Answer answer = getCentre().request(cmd);
                    respond(answer.status, id, answer.body, answer.message);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int status;
                    String body;
                    String message;
                    try {
                        String base = address.contains("://") ? address : "http://" + address;
                        HttpURLConnection connection = (HttpURLConnection) new URL(base + cmd).openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(10000);
                        status = connection.getResponseCode();
                        message = connection.getResponseMessage();
                        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                        body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
                    } catch (Exception e) {
                        status = -1;
                        body = "";
                        message = e.toString();
                    }
                    final int fStatus = status;
                    final String fBody = body;
                    final String fMessage = message;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            respond(fStatus, id, fBody, fMessage);
                        }
                    });
                }
            }, "jySdk-request-" + id).start();
        }
        return id;
    }

    /** The message body and its topic ("im" or "e"), as the app calls it. */
    @Implementation
    protected static void pushMessage(String body, String topic) {
        push(body, topic, 0);
    }

    /** The centre carries out the pushed message after delayMillis, on the main looper. */
    private static void push(final String body, final String topic, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(getCentre().push(body, topic));
            }
        }, delayMillis);
    }

    /** The centre posts its message mid again (see AlarmCentre.repost), later, on the main looper. */
    public static void repost(final int mid) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(getCentre().repost(mid));
            }
        });
    }

    /** The centre drops tid from the account's followed things and tells the client, later, on the main looper. */
    public static void unfollow(final String tid) {
        post(new Runnable() {
            @Override
            public void run() {
                if (getCentre().unfollow(tid)) {
                    flow(FLOW_REMOVE, tid);
                }
            }
        });
    }

    /** A thing's link to the centre comes up or goes down; the client gets its update, later, on the main looper. */
    public static void setConnected(final String tid, final boolean connected) {
        post(new Runnable() {
            @Override
            public void run() {
                if (getCentre().setConnected(tid, connected)) {
                    relay("onVarsPost", ClassParameter.from(int.class, 0), ClassParameter.from(byte[].class, bytes(tid)));
                }
            }
        });
    }

    private static void deliver(AlarmCentre.Outcome outcome) {
        for (java.util.Map.Entry<String, Long> command : outcome.later.entrySet()) {
            push(command.getKey(), "im", command.getValue());
        }
        for (java.util.Map.Entry<String, byte[]> upload : outcome.uploads.entrySet()) {
            upload(upload.getKey(), upload.getValue());
        }
        for (AlarmCentre.Post post : outcome.posts) {
            relay("onThingsPost", ClassParameter.from(byte[].class, bytes(post.topic)),
                    ClassParameter.from(byte[].class, bytes(post.body)));
            if (post == outcome.posts.get(0)) {
                for (String tid : outcome.updated) {
                    relay("onVarsPost", ClassParameter.from(int.class, 0),
                            ClassParameter.from(byte[].class, bytes(tid)));
                }
            }
        }
    }

    /** The device puts its picture on the picture server (PUT /download/name); no server, no picture. */
    private static void upload(String name, byte[] jpeg) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getCentre().getPictureServer() + "/download/" + name).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.getOutputStream().write(jpeg);
            connection.getOutputStream().close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            // the picture server is not running: the message still carries the picture itself
        }
    }

    private static void respond(int status, int id, String body, String message) {
        relay("onResponse", ClassParameter.from(int.class, status), ClassParameter.from(int.class, id),
                ClassParameter.from(byte[].class, bytes(body)), ClassParameter.from(byte[].class, bytes(message)));
    }

    private static void flow(int type, String tid) {
        relay("followedUpdate", ClassParameter.from(int.class, type), ClassParameter.from(String.class, tid));
    }

    private static void relay(String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callStaticMethod(ThingsSDK.class, method, parameters);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static byte[] bytes(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }
}
