/* Stand-in for the BlackBerry device API (net.rim.*), which no registry serves: only the members the game calls. */
package net.rim.device.api.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip stream through java.util.zip. The whole member is decoded when the stream is made, so
 * available() tells the exact size left; input that does not start with the gzip magic passes through as it is.
 */
public class GZIPInputStream extends InputStream {
    private final ByteArrayInputStream data;

    public GZIPInputStream(InputStream in) {
        this(in, 4096);
    }

    public GZIPInputStream(InputStream in, int bufferSize) {
        byte[] raw = readAll(in, bufferSize);
        if (raw.length >= 2 && (raw[0] & 0xFF) == 0x1F && (raw[1] & 0xFF) == 0x8B) {
            try {
                raw = readAll(new java.util.zip.GZIPInputStream(new ByteArrayInputStream(raw)), bufferSize);
            } catch (IOException e) {
                raw = new byte[0];
            }
        }
        data = new ByteArrayInputStream(raw);
    }

    private static byte[] readAll(InputStream in, int bufferSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[Math.max(1, Math.min(bufferSize, 65536))];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // what was read so far is kept
        }
        return out.toByteArray();
    }

    public int read() {
        return data.read();
    }

    public int read(byte[] b, int off, int len) {
        return data.read(b, off, len);
    }

    public int available() {
        return data.available();
    }

    public void close() {
    }
}
