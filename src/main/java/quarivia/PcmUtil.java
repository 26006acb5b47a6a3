/*
 * Reads and writes signed 16-bit samples as two bytes at offset and offset + 1, in either byte
 * order.
 */
package quarivia;

/**
 * 16-bit PCM samples in byte arrays.
 */
public class PcmUtil {

    public static short readShort(byte[] b, int offset, boolean bigEndian) {
        if (bigEndian) {
            // Masking the low byte keeps its sign bits out of the high byte; the little-endian
            // read below does the same.
            return (short) ((b[offset] << 8) | (b[offset + 1] & 0xff));
        }
        return (short) ((b[offset + 1] << 8) | (b[offset] & 0xff));
    }

    public static void writeShort(short v, byte[] b, int offset, boolean bigEndian) {
        if (bigEndian) {
            b[offset] = (byte) (v >> 8);
            b[offset + 1] = (byte) v;
        } else {
            b[offset] = (byte) v;
            b[offset + 1] = (byte) (v >> 8);
        }
    }
}
