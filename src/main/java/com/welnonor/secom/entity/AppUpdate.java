package com.welnonor.secom.entity;

/**
 * 版本检测结果 of {@code /api/get-last-version}: {"result": 0, "data": {"name", "versionCode",
 * "description", "durl"}}; result 0 means data holds the latest version.
 */
public class AppUpdate {
    private int result;
    private Data data;

    public int getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        // 版本名称
        private String name;
        private int versionCode;
        // 更新说明
        private String description;
        // 下载地址
        private String durl;

        public String getName() {
            return name;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getDescription() {
            return description;
        }

        public String getDurl() {
            return durl;
        }
    }
}
