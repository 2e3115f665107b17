package app.directions;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries binary data inside a UTF-8 string: every byte b stands for the char (b & 0xFF), written
 * in UTF-8 (one byte below 0x80, two bytes from 0x80 to 0xFF). Used by Utils.gzipString, which
 * returns the gzip bytes as such a string, and Utils.gunzipString, which reads them back.
 */
public class Streams {
    private Streams() {
    }

    /**
     * Writes each byte as the UTF-8 form of the char (b & 0xFF).
     */
    public static class OutputSink extends FilterOutputStream {
        public OutputSink(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            int c = b & 0xFF;
            if (c < 0x80) {
                out.write(c);
            } else {
                out.write(0xC0 | (c >> 6));
                out.write(0x80 | (c & 0x3F));
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            byte[] buf = new byte[len * 2];
            int n = 0;
            for (int i = off; i < off + len; i++) {
                int c = b[i] & 0xFF;
                if (c < 0x80) {
                    buf[n++] = (byte) c;
                } else {
                    buf[n++] = (byte) (0xC0 | (c >> 6));
                    buf[n++] = (byte) (0x80 | (c & 0x3F));
                }
            }
            out.write(buf, 0, n);
        }
    }

    /**
     * The inverse of {@link OutputSink}: reads UTF-8 chars 0..255 and returns each as one byte.
     * Any other char is an IOException.
     */
    public static class ByteInput extends FilterInputStream {
        public ByteInput(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c = in.read();
            if (c < 0x80) return c; // also -1 at the end
            if ((c & 0xFE) != 0xC2) throw new IOException("Not a byte char: lead byte 0x" + Integer.toHexString(c));
            int c2 = in.read();
            if (c2 < 0) throw new EOFException("Truncated char");
            if ((c2 & 0xC0) != 0x80) throw new IOException("Bad continuation byte 0x" + Integer.toHexString(c2));
            return ((c & 0x1F) << 6) | (c2 & 0x3F);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            int n = 0;
            while (n < len) {
                int v = read();
                if (v < 0) break;
                b[off + n++] = (byte) v;
                // Stop at a pause of the source rather than block for the rest.
                if (in.available() <= 0) break;
            }
            return n == 0 ? -1 : n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            while (skipped < n && read() >= 0) skipped++;
            return skipped;
        }

        /** Each char takes at most two bytes, so at least half the source's bytes are chars. */
        @Override
        public int available() throws IOException {
            return (in.available() + 1) / 2;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public synchronized void mark(int readlimit) {
        }

        @Override
        public synchronized void reset() throws IOException {
            throw new IOException("mark/reset not supported");
        }
    }
}
