/*
 * A started service that downloads an APK from the "downloadUrl" extra on a worker thread into the
 * app's external Download directory, then opens the system installer. The static mIsUpdating flag
 * lets only one download run at a time. onStartCommand sets it. The callback posted to the main
 * thread clears it before installing or showing a failure toast, then stops this start by its
 * startId. START_NOT_STICKY means a download killed with the process is not restarted.
 */
package com.welnonor.secom.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welnonor.secom.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包（extras：downloadUrl 下载地址，versionName 版本名称），
 * 下载完成后交给系统的安装程序。下载期间 mIsUpdating 为 true
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    /**
     * Applied to both the connect and read timeouts, 15,000 ms each.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Read and written only on the main thread: in onStartCommand and in the posted callback. It
     * is public, so other code can check whether a download is running.
     */
    public static boolean mIsUpdating;

    /**
     * Brings the download result back to the main thread, where the Toast and startActivity calls
     * run.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String downloadUrl = intent == null ? null : intent.getStringExtra("downloadUrl");
        final String versionName = intent == null ? null : intent.getStringExtra("versionName");
        // A second start during a download, or a start without a URL, is dropped without calling
        // stopSelf.
        if (mIsUpdating || TextUtils.isEmpty(downloadUrl)) {
            return START_NOT_STICKY;
        }
        mIsUpdating = true;
        Toast.makeText(this, getString(R.string.update_downloading), Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = download(downloadUrl, versionName);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsUpdating = false;
                        if (file != null) {
                            install(file);
                        } else {
                            Toast.makeText(UpdateService.this, getString(R.string.update_download_failed), Toast.LENGTH_SHORT).show();
                        }
                        // stopSelf(startId) stops the service only if no later start has arrived
                        // since this one.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * 下载到应用的 Download 目录，失败时返回 null
     */
    private File download(String downloadUrl, String versionName) {
        // Null here means external storage is not available, so the download fails before any
        // network access.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        // The name is built from versionName, so a missing extra gives "secom-null.apk". An
        // existing file with the same name is overwritten.
        File file = new File(dir, "secom-" + versionName + ".apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 fails here, before the file is opened for writing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "download: HTTP " + connection.getResponseCode() + " " + downloadUrl);
                connection.disconnect();
                return null;
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the copy.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // Closing inside the try lets a failed flush or close throw into the catch, which
                // deletes the partial file. The finally block closes again quietly when an error
                // happened midway.
                out.close();
                in.close();
            } finally {
                closeQuietly(out);
                closeQuietly(in);
                connection.disconnect();
            }
            Log.d(TAG, "download: " + file + " " + file.length());
            return file;
        } catch (Exception e) {
            Log.d(TAG, "download: " + e);
            // Removes a partial or empty file left by any failure during the copy.
            file.delete();
            return null;
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * 交给系统安装程序（Android 7.0 起经 FileProvider 授权读取）
     */
    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed to start an activity from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
