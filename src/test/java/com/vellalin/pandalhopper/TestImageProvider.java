package com.vellalin.pandalhopper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Plays the device's document picker: hands back content:// uris of small JPEGs made here. */
public class TestImageProvider extends ContentProvider {
    static final String AUTHORITY = "com.vellalin.pandalhopper.test";

    static Uri pick(int width, int height) throws Exception {
        Robolectric.setupContentProvider(TestImageProvider.class, AUTHORITY);
        // For example, pick(640, 480) writes 640x480.jpg, so two picks of the same size overwrite
        // one file.
        String name = width + "x" + height + ".jpg";
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
        // The descriptor spans the whole file, from offset 0 to its length.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    @Override
    public String getType(Uri uri) {
        // Every uri is reported as JPEG, which matches the only kind of file pick writes.
        return "image/jpeg";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
