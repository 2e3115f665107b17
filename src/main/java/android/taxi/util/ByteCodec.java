package android.taxi.util;

import android.util.Base64;

/**
 * Reversible text form of binary data kept in preferences or the database (Base64, one line).
 */
public class ByteCodec {
    private static final byte[] EMPTY = new byte[0];

    private ByteCodec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Null or text that is not Base64 gives an empty array, so callers fail on it the way they fail
     * on any truncated data (Crypto: bad padding; PacketStore: EOF) instead of on an unchecked
     * exception.
     */
    public static byte[] decode(String text) {
        if (text == null) return EMPTY;
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return EMPTY;
        }
    }
}
