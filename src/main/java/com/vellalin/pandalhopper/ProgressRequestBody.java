/*
 * Wraps an OkHttp request body so an upload reports its progress as a percentage. writeTo puts a
 * CountingSink under a buffer, and the delegate writes into that buffer. Each chunk that reaches
 * the counter adds to a running total, and the listener is called with that total as a share of
 * the delegate's length. Content type and length come from the delegate.
 */
package com.vellalin.pandalhopper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    public interface Listener {
        void onProgress(int progress);
    }

    private RequestBody mDelegate;
    private Listener mListener;
    private CountingSink mCountingSink;

    public ProgressRequestBody(RequestBody delegate, Listener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return mDelegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 tells OkHttp the length is unknown.
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink bufferedSink;

        // A fresh counter per call, so writing the body again counts from zero.
        mCountingSink = new CountingSink(sink);
        bufferedSink = Okio.buffer(mCountingSink);
        mDelegate.writeTo(bufferedSink);
        // Without this flush, bytes still buffered would never reach the counter or the network
        // sink, and the last progress call would be lost.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);


            bytesWritten += byteCount;

            // Example: 50,000 of 200,000 bytes gives 25; the float math keeps bytesWritten*100
            // from needing long arithmetic. Called on whatever thread runs writeTo.
            mListener.onProgress((int) ((float) bytesWritten * 100 / contentLength()));
        }
    }
}
