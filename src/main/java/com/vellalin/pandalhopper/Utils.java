/*
 * Two helpers that read a whole stream, as text or as bytes; each returns null on IOException and
 * leaves the stream open.
 */
package com.vellalin.pandalhopper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {
    public static String readStream(InputStream is) {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder out = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings and this adds "\n" after every line, so "a\r\nb"
                // becomes "a\nb\n", always with a trailing newline.
                out.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return out.toString();
    }

    public static byte[] readBytesFromStream(InputStream is) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks until read returns -1.
            byte[] buf = new byte[16384];

            int length;
            while ((length = is.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, length);
            }

            bos.flush();
            return bos.toByteArray();
        }
        catch (IOException e) { return null; }
    }
}
