/*
 * Builds the directories where the player stores files. Recordings go under the app's external
 * files area, or under the internal files area when no external one is available. Review caches go
 * under the cache area. Each public method creates its directory if it is missing and returns the
 * absolute path. The image and video caches nest inside the review cache root.
 */
package com.welnonor.detector.utils;

import android.content.Context;

import java.io.File;

/**
 * 播放器的存储路径。返回的目录都以 "/" 结尾，且已创建。
 */
public class DetUtils {

    private static final String RECORD = "record";
    private static final String REVIEW = "review";
    private static final String REVIEW_IMAGE = "image";
    private static final String REVIEW_VIDEO = "video";

    private static File getRootDir(Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so internal
        // storage is used instead.
        if (root == null) {
            root = context.getFilesDir();
        }
        return root;
    }

    private static String makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly, for example
        // "<root>/record/<deviceId>/" + name.
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * 本地录像目录，每个设备一个子目录
     */
    public static String getRecordVideoPath(Context context, String deviceId) {
        return makeDir(new File(new File(getRootDir(context), RECORD), deviceId));
    }

    /**
     * 回看缓存的根目录（图片和视频缓存都在其下，清理缓存时整个删除）
     */
    public static String getReviewCachePath(Context context) {
        return makeDir(new File(context.getCacheDir(), REVIEW));
    }

    public static String getReviewImageCachePath(Context context) {
        // Calling getReviewCachePath here also creates the review root before the image
        // subdirectory is made.
        return makeDir(new File(getReviewCachePath(context), REVIEW_IMAGE));
    }

    public static String getReviewVideoCachePath(Context context) {
        return makeDir(new File(getReviewCachePath(context), REVIEW_VIDEO));
    }
}
