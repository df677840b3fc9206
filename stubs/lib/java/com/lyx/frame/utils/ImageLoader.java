// Stand-in for the private helper library com.lyx.frame (not served by any registry): the image
// loading behind SlideView and PictureDialog. Not called by the app itself.
package com.lyx.frame.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an image address in an ImageView: "res://package/id" as that resource, http(s) fetched on
 * a worker thread, anything else as a file path or Uri.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    public static void load(final ImageView imageView, String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (address.startsWith("res://")) {
            try {
                imageView.setImageResource(Integer.parseInt(address.substring(address.lastIndexOf('/') + 1)));
            } catch (RuntimeException e) {
                Log.d(TAG, "no resource " + address);
            }
        } else if (address.startsWith("http://") || address.startsWith("https://")) {
            final String url = address;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = fetch(url);
                    if (bitmap != null) {
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }).start();
        } else if (address.contains("://")) {
            imageView.setImageURI(Uri.parse(address));
        } else {
            imageView.setImageURI(Uri.fromFile(new File(address)));
        }
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "load failed " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
