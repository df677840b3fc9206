package com.welnonor.secom.entity.detector;

import com.google.gson.annotations.SerializedName;

/**
 * 流媒体服务器地址, the answer to {@code /sys/get-profile?keys=fs1;fs2}:
 * {"result": {"fs1": {"host", "port"}, "fs2": {"host", "port"}}}, fs1 the intranet address and fs2
 * the outer-net one.
 */
public class AddressInfo {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        // 内网地址
        @SerializedName("fs1")
        private Address intranet;
        // 外网地址
        @SerializedName("fs2")
        private Address outerNet;

        public Address getIntranet() {
            return intranet;
        }

        public Address getOuterNet() {
            return outerNet;
        }
    }

    public static class Address {
        private String host;
        private String port;

        public String getHost() {
            return host;
        }

        public String getPort() {
            return port;
        }
    }
}
