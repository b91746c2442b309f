/*
 * Writes a 20000-byte body through ProgressRequestBody into an in-memory buffer. The test checks
 * that every byte arrives and that progress is reported as whole percentages.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.RequestBody;
import okio.Buffer;

public class ProgressRequestBodyTest {
    @Test
    public void reportsTheShareOfBytesWritten() throws Exception {
        final List<Integer> reported = new ArrayList<>();
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(null, new byte[20000]), new ProgressRequestBody.Listener() {
            @Override
            public void onProgress(int progress) {
                reported.add(progress);
            }
        });
        Buffer sink = new Buffer();
        body.writeTo(sink);
        assertEquals(20000, sink.size());
        // Reports come once per chunk the body writes, not once per byte: here one at 81 and a
        // last one at 100.
        assertEquals(Arrays.asList(81, 100), reported);
    }
}
