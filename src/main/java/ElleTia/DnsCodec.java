package ElleTia;

import java.nio.charset.StandardCharsets;

/** Conversions between DNS wire data and text: one byte a character. */
public class DnsCodec {

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String bytesToString(byte[] data, int offset, int len) {
        return new String(data, offset, len, StandardCharsets.ISO_8859_1);
    }

    /** A big-endian number of len bytes, each unsigned. */
    public static long readUnsigned(byte[] data, int offset, int len) {
        long value = 0;
        for (int i = 0; i < len; i++) value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    public static int readInt(byte[] data, int offset, int len) {
        return (int) readUnsigned(data, offset, len);
    }

    /**
     * A number of len bytes as an IPv6 group is written: lowercase hex without
     * leading zeros. Callers pass 8 as the style; no other is written.
     */
    public static byte[] formatNumber(int style, byte[] data, int offset, int len) {
        return toBytes(Long.toHexString(readUnsigned(data, offset, len)));
    }
}
