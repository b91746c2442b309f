/*
 * Supplies pandal images: banners come from bundled drawable resources, and slide photos come from
 * a disk cache or a download. getBitmap returns a promise that is already resolved when the cache
 * file exists. Otherwise it resolves from a background thread after the download, so callers must
 * not assume which thread runs their callbacks. Cache files live in the app cache directory, named
 * with the version prefix plus the photo id.
 */
package com.vellalin.pandalhopper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class BitmapCache {
    /**
     * Prefixed to every cache file name, so changing it makes earlier cached files no longer
     * found.
     */
    private static String CACHE_VERSION = "v14";

    public static Bitmap getBannerForPandal(Context context, int pandal_id) {
        String identifier = "ban" + String.valueOf(pandal_id);
        int id = context.getResources().getIdentifier(identifier, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable with that name exists, so a pandal without a
        // bundled banner yields null.
        if (id != 0) {
            return BitmapFactory.decodeResource(context.getResources(), id);
        } else {
            return null;
        }
    }

    public static Promise<Bitmap, Object, Object> getBitmapForPandal(Context context, PandalPhoto photo) {
        String filename = "i" + String.valueOf(photo.id) + ".jpg";
        // The base address can be overridden with the pandalhopper.photos system property. The
        // photo's uuid selects the remote file, while its id names the local cache file.
        return getBitmap(context, System.getProperty("pandalhopper.photos", "https://photos.example") + "/photos/slides/" + photo.uuid + ".jpg", filename);
    }

    private static Promise<Bitmap, Object, Object> getBitmap(final Context context, final String url, String filename) {
        final DeferredObject<Bitmap, Object, Object> deferredBitmap = new DeferredObject<Bitmap, Object, Object>();

        String filepath = context.getCacheDir().getPath() + "/" + CACHE_VERSION + filename;
        final File file = new File(filepath);
        if (file.exists()) {
            try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
                // A cache hit is decoded on the calling thread. If decoding fails, BitmapFactory
                // gives null and the promise resolves with null rather than rejecting.
                deferredBitmap.resolve(BitmapFactory.decodeStream(is));
            } catch (IOException e) {
                e.printStackTrace();
                deferredBitmap.reject(null);
            }
        } else {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        URL url2 = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                        try {
                            // Any response whose content type is not exactly image/jpeg is
                            // rejected before the body is read, and nothing is cached.
                            if (conn.getContentType() == null || !conn.getContentType().equals("image/jpeg")) {
                                deferredBitmap.reject(null);
                                return;
                            }

                            // This could be optimized to use the buffer in-place instead of copying it.
                            byte[] buf = Utils.readBytesFromStream(conn.getInputStream());

                            file.getParentFile().mkdirs();
                            // Written under another name and then renamed, so a file that is only
                            // partly written is never taken for a cached photo.
                            File part = File.createTempFile(CACHE_VERSION, ".part", file.getParentFile());
                            try (OutputStream os = new FileOutputStream(part)) {
                                os.write(buf);
                            }
                            part.renameTo(file);
                            // Decodes from the downloaded bytes in memory rather than rereading
                            // the file, so the result does not depend on the rename succeeding.
                            deferredBitmap.resolve(BitmapFactory.decodeStream(new BufferedInputStream(new ByteArrayInputStream(buf))));
                        } finally {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        deferredBitmap.reject(null);
                    }
                }
            }).start();
        }

        return deferredBitmap.promise();
    }
}
