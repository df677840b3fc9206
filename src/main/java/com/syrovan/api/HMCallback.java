package com.syrovan.api;

/**
 * Only listener interfaces live here. Several of them pass an int handle alongside the event data.
 */
public class HMCallback {
    /**
     * 报警回调
     */
    public interface AlarmCallback {
        /**
         * 接收到报警信息
         *
         * @param handle    句柄
         * @param alarmInfo 报警信息
         */
        void onAlarm(int handle, HMDefines.AlarmInfo alarmInfo);
    }

    /**
     * 推送回调
     */
    public interface PushCallback {
        /**
         * 接收到设备推送的信息
         *
         * @param handle   句柄
         * @param pushInfo 推送信息
         */
        void onPush(int handle, HMDefines.PushInfo pushInfo);
    }

    public interface NativeCrashCallback {
        void onNativeCrash();
    }

    /**
     * 局域网搜索回调
     */
    public interface LanSearchCallback {
        /**
         * 发现局域网内的在线设备
         *
         * @param handle         句柄
         * @param lanSearchInfo 局域网搜索信息
         */
        void onLanDeviceFound(int handle, HMDefines.LanSearchInfo lanSearchInfo);
    }

    /**
     * OSD回调
     */
    public interface OSDCallback {
        /**
         * Receives only the OSD data, with no handle.
         */
        public void onGetOSD(HMDefines.OSDInfo osdContext);
    }

    /**
     * 设备升级回调
     */
    public interface UpgradeDeviceCallback {
        /**
         * 设备升级状态
         *
         * @param status 升级状态
         */
        public void onUpgrade(int status);
    }

    public interface NetworkCallback {
        void onNetwork(int process);
    }

    /**
     * 下载hmv录像回调
     */
    public interface HMVDownloadCallback {
        /**
         * Each call carries a byte buffer together with a separate length and progress value, and
         * no handle.
         */
        void onDownloadData(byte[] byteBuf, int length, int process);
    }

    public interface RenderCallback {
        public void onRequest();
    }
}
