package com.welnonor.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the HTTP servers the app calls (the detector CMS/stream server, the JY cloud, the
 * domain look-up and the version check). ONE small
 * loopback server (JDK com.sun.net.httpserver) on 127.0.0.1, port from the system property
 * {@code stub.server.port} (default {@link #DEFAULT_PORT}).
 *
 * <p>Start: {@code StubServer.start()} (idempotent; returns the base address
 * {@code http://127.0.0.1:<port>}). Add a handler for a path prefix:
 * {@code StubServer.addHandler("/suggest", handler)} before or after start; the longest matching
 * prefix wins. The stand-ins installed at start are listed in {@link #installStandIns()}. Start
 * also sets the system properties lyx.curl.base and nohttp.base to this server when the run has
 * not set them, so that the app's own clients reach it.
 *
 * <p>The JDK server object is kept in the JVM-wide system properties, so Robolectric sandboxes
 * (each with its own class loader) share one listening socket; a later start re-binds the paths to
 * the calling sandbox's handlers.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18600;
    private static final String INSTANCE_KEY = "stub.server.instance";

    private static final Map<String, HttpHandler> sHandlers = new LinkedHashMap<>();
    private static HttpServer sServer;

    /**
     * Every stand-in of this server registers its paths here.
     */
    private static void installStandIns() {
        CmsStandIn.install();
        JyCloudStandIn.install();
    }

    public static synchronized String start() {
        if (sServer == null) {
            synchronized (System.class) {
                Object existing = System.getProperties().get(INSTANCE_KEY);
                if (existing instanceof HttpServer) {
                    sServer = (HttpServer) existing;
                } else {
                    int port = Integer.getInteger("stub.server.port", DEFAULT_PORT);
                    try {
                        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                    } catch (IOException e) {
                        throw new IllegalStateException("stub server cannot bind 127.0.0.1:" + port, e);
                    }
                    sServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable, "stub-server");
                            thread.setDaemon(true);
                            return thread;
                        }
                    }));
                    sServer.start();
                    System.getProperties().put(INSTANCE_KEY, sServer);
                }
            }
            installStandIns();
            pointClientsHere();
            for (Map.Entry<String, HttpHandler> entry : sHandlers.entrySet()) {
                bind(entry.getKey(), entry.getValue());
            }
        }
        return baseUrl();
    }

    /**
     * Points the app's HTTP clients at this server unless the run gives other addresses:
     * lyx.curl.base (com.lyx.curl, the JY cloud, opid2host) and nohttp.base (the app's
     * GsonRequest, the version check).
     */
    private static void pointClientsHere() {
        for (String property : new String[]{"lyx.curl.base", "nohttp.base"}) {
            if (System.getProperty(property) == null) {
                System.setProperty(property, "http://127.0.0.1:" + sServer.getAddress().getPort());
            }
        }
    }

    public static synchronized void addHandler(String pathPrefix, HttpHandler handler) {
        sHandlers.put(pathPrefix, handler);
        if (sServer != null) {
            bind(pathPrefix, handler);
        }
    }

    private static void bind(String pathPrefix, final HttpHandler handler) {
        try {
            sServer.removeContext(pathPrefix);
        } catch (IllegalArgumentException e) {
            // not bound yet
        }
        sServer.createContext(pathPrefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handler.handle(exchange);
                } catch (IOException e) {
                    // the client went away
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    try {
                        sendText(exchange, 500, "{\"code\":500,\"err\":\"" + e + "\"}");
                    } catch (IOException | RuntimeException ignored) {
                        // headers already sent
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static synchronized int port() {
        return sServer == null ? Integer.getInteger("stub.server.port", DEFAULT_PORT) : sServer.getAddress().getPort();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The query string as a map (values URL-decoded). */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(java.net.URLDecoder.decode(key, StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void sendText(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }
}
