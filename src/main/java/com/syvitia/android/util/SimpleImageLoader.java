/*
 * A shared loader. displayImage asks HttpCore to download the URL's bytes and decodes them into a
 * bitmap in the callback. It then posts the bitmap to the main looper, since only the UI thread
 * may touch the ImageView.
 */
package com.syvitia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.syvitia.android.HttpCore;
import com.syvitia.android.core.net.ApiCallBack;

/**
 * Downloads an image and shows it in its view on the UI thread.
 */
public class SimpleImageLoader {
    private static final SimpleImageLoader instance = new SimpleImageLoader();

    public static SimpleImageLoader getInstance() {
        return instance;
    }

    public void displayImage(final ImageView imageView, final String url) {
        HttpCore.downloadImg(url, new ApiCallBack<byte[]>(null) {
            @Override
            public void onResult(int code, String message, byte[] bytes) {
                // On a failed download only a log line is written; the view keeps whatever it
                // showed before.
                if (code != 1 || bytes == null) {
                    MLog.e("displayImage failed " + url);
                    return;
                }
                // Decoding runs on the callback's thread; bytes that are not an image decode to
                // null.
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
