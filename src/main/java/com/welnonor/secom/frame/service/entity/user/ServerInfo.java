/*
 * Carries one integer port setting, exposed as getDefaultJpgDownloadPort; it stays 0 until set.
 */
package com.welnonor.secom.frame.service.entity.user;

public class ServerInfo {
    private int default_jpg_download_port;

    public int getDefaultJpgDownloadPort() {
        return default_jpg_download_port;
    }

    public void setDefaultJpgDownloadPort(int default_jpg_download_port) {
        this.default_jpg_download_port = default_jpg_download_port;
    }
}
