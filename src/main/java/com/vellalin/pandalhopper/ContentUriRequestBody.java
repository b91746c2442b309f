/*
 * Request body for OkHttp that streams the content behind an Android content URI through a
 * ContentResolver. Its type comes from the resolver, its length from an asset file descriptor, and
 * writeTo copies the stream into the sink in 4 KB chunks. Each method opens and closes its own
 * stream or descriptor.
 */
package com.vellalin.pandalhopper;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

class ContentUriRequestBody extends RequestBody {
    private Uri contentUri;
    private ContentResolver contentResolver;

    public ContentUriRequestBody(ContentResolver contentResolver, Uri contentUri) {
        super();
        this.contentResolver = contentResolver;
        this.contentUri = contentUri;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentResolver.getType(contentUri));
    }

    @Override
    public long contentLength() throws IOException {
        try (AssetFileDescriptor fileDescriptor = contentResolver.openAssetFileDescriptor(this.contentUri, "r")) {
            // AssetFileDescriptor reports UNKNOWN_LENGTH (-1) when the size is unknown, which
            // OkHttp treats as an unknown length.
            return fileDescriptor.getLength();
        }
    }

    @Override
    public void writeTo(BufferedSink sink) throws FileNotFoundException, IOException {
        try (InputStream inputStream = contentResolver.openInputStream(this.contentUri)) {
            byte[] buffer = new byte[4096];
            int bytesRead = inputStream.read(buffer);
            while (bytesRead != -1) {
                sink.write(buffer, 0, bytesRead);
                // Flushing after each chunk pushes data out as it is read instead of holding it in
                // the sink's buffer.
                sink.flush();
                bytesRead = inputStream.read(buffer);
            }
        }
    }
}
