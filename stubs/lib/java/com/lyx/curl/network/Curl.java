package com.lyx.curl.network;

/**
 * Stand-in for the com.lyx.curl HTTPS client library (not published): keeps the client
 * certificate files named at start-up and the base address every HttpsRequest is sent to.
 * The system property "lyx.curl.base" (for example http://127.0.0.1:8443) replaces the scheme,
 * host and port of each request URL, so that runs reach a loopback stand-in server.
 */
public class Curl {
    public static final String BASE_PROPERTY = "lyx.curl.base";

    private static Curl mInstance;

    private String mCaPath;
    private String mKeyPath;
    private String mCertPath;

    public static synchronized Curl getInstance() {
        if (mInstance == null) {
            mInstance = new Curl();
        }
        return mInstance;
    }

    /**
     * Remembers the root certificate, client key and client certificate paths.
     */
    public void initialize(String caPath, String keyPath, String certPath) {
        mCaPath = caPath;
        mKeyPath = keyPath;
        mCertPath = certPath;
    }

    public String getCaPath() {
        return mCaPath;
    }

    public String getKeyPath() {
        return mKeyPath;
    }

    public String getCertPath() {
        return mCertPath;
    }

    /**
     * The URL a request really goes to: unchanged, or with its scheme, host and port replaced by
     * the "lyx.curl.base" property.
     */
    public String resolve(String url) {
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return base + (url.startsWith("/") ? url : "/" + url);
        }
        int path = url.indexOf('/', scheme + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }
}
