/*
 * Converts values 0 to 15 to and from uppercase hex characters; out-of-range values, lowercase
 * letters and other characters give -1.
 */
package codec.ppst.util;

public class HexDigits {
    public static byte toHexChar(int i)
    {
        if (i >= 0 && i < 10)
            return (byte) ('0' + i);
        else if (i >= 10 && i <= 15)
            return (byte) ('A' + (i-10));
        else
            return -1;
    }

    public static byte fromHexChar(int c)
    {
        if (c >= '0' && c <= '9')
            return (byte) (c - '0');
        else if (c >= 'A' && c <= 'F')
            return (byte) (c - 'A' + 10);
        else
            return -1;
    }
}
