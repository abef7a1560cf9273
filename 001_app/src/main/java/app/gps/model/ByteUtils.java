/*
 * Static helpers that convert between big-endian byte arrays and int or short values, and render
 * bytes as uppercase hex text.
 */
package app.gps.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Formatter;

public class ByteUtils {

    /**
     * Reads the first four bytes as a big-endian int. Fewer than four throws
     * BufferUnderflowException, and extra bytes are ignored.
     */
    public static int toInt(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public static byte[] toBytes(int value) {
        // Most significant byte comes first, the inverse of toInt: 0x01020304 gives {1, 2, 3, 4}.
        return new byte[] {
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 0) & 0xFF)
        };
    }

    public static short toShort(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    public static String toHexSpaced(byte[] value) {
        Formatter formatter = new Formatter();
        for (byte b : value) {
            // Every byte, the last included, is followed by a space. Negative bytes print as two
            // digits, so -1 gives 0xFF.
            formatter.format("0x%02X ", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    public static String toHex(byte[] value) {
        Formatter formatter = new Formatter();
        for (byte b : value) {
            formatter.format("%02X", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

}
