/*
 * A byte buffer that grows by doubling as bytes are appended, hands out copies of what it holds,
 * and can be refilled or searched from the end.
 */
package ElleTia;

import java.util.Arrays;

/** A growable byte buffer; length is the number of bytes it holds. */
public class DnsBuffer {

    public int length = 0;
    private byte[] data = new byte[64];

    public void append(byte b) {
        // Capacity starts at 64 and doubles when full, so it is never zero.
        if (length == data.length) data = Arrays.copyOf(data, length * 2);
        data[length++] = b;
    }

    public void appendBytes(byte[] bytes) {
        appendRange(bytes, 0, bytes.length);
    }

    /** Appends src[from] up to, not including, src[to]. */
    public void appendRange(byte[] src, int from, int to) {
        for (int i = from; i < to; i++) append(src[i]);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(data, length);
    }

    public byte[] getRange(int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    public void setBytes(byte[] bytes, int len) {
        clear();
        appendRange(bytes, 0, len);
    }

    public void clear() {
        length = 0;
    }

    public int lastIndexOf(byte[] bytes) {
        // Scans backwards so the last match wins; a pattern longer than the contents starts below
        // zero and gives -1.
        for (int i = length - bytes.length; i >= 0; i--) {
            if (Arrays.equals(data, i, i + bytes.length, bytes, 0, bytes.length)) return i;
        }
        return -1;
    }

    public String toString() {
        return DnsCodec.bytesToString(data, 0, length);
    }
}
