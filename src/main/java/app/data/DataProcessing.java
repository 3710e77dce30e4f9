/*
 * Static byte-array helpers used by the tag, record and machine-id code: hex and decimal text,
 * reversing, joining, and unsigned reads.
 */
package app.data;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.List;

/**
 * Byte array helpers
 */
public class DataProcessing {

    /**
     * Returns the bytes as upper-case hexadecimal, without separators.
     */
    public static String encodeHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // %02X gives exactly two digits per byte and shows a negative byte unsigned, so {0x0A,
            // (byte) 0xFF} becomes "0AFF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Returns a copy of the bytes in reverse order.
     */
    public static byte[] reverseBytes(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    /**
     * Returns the bytes read as an unsigned big-endian number, in decimal.
     */
    public static String toDecimalString(byte[] data) {
        // Signum 1 stops a set top bit from making the value negative: {0xFF} gives "255", and an
        // empty array gives "0".
        return new BigInteger(1, data).toString();
    }

    /**
     * Returns the arrays joined end to end.
     */
    public static byte[] joinBytes(List<byte[]> parts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // An empty list yields an empty array.
            joined.writeBytes(part);
        }
        return joined.toByteArray();
    }

    /**
     * Returns the byte as an unsigned value, 0 to 255.
     */
    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Returns the unsigned big-endian 16-bit value at offset.
     */
    public static int readShort(byte[] data, int offset) {
        // Offset + 1 must lie inside data; the bytes {0x01, 0x02} at offset 0 give 258.
        return (toUnsignedInt(data[offset]) << 8) | toUnsignedInt(data[offset + 1]);
    }

}
