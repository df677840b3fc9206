/*
 * Copies every file listed under the cert asset folder into certPath, creating that folder when
 * needed and leaving any file already there untouched, so repeated calls only fill in what is
 * absent.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 证书工具：把 assets/cert/ 下的证书文件复制到给定目录，供 Curl 读取
 */
public class SSLUtils {
    private static final String TAG = "SSLUtils";
    private static final String ASSET_DIR = "cert";

    public static void initSSL(Context context, String certPath) {
        File dir = new File(certPath);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "无法创建证书目录：" + certPath);
            return;
        }
        AssetManager assets = context.getAssets();
        String[] names;
        try {
            names = assets.list(ASSET_DIR);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            File target = new File(dir, name);
            // An existing file is never overwritten, even if its asset differs.
            if (target.exists()) {
                continue;
            }
            try (InputStream in = assets.open(ASSET_DIR + "/" + name);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, and with a 4096-byte buffer it blocks
                // rather than return 0, so the loop ends only at the end.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Removes the partly written file so the exists check above does not skip it on
                // the next call.
                target.delete();
            }
        }
        Log.d(TAG, "证书目录：" + certPath);
    }
}
