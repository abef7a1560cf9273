/*
 * XORs every byte together, so an empty array gives 0; verify recomputes this and returns false
 * rather than throwing when data is null.
 */
package codec.ppst.util;

public class Checksum {

    public static byte xorChecksum(byte[] data)
    {
        byte checksum = 0;

        for(int i = 0; i < data.length; i ++)
            checksum = (byte) ((checksum ^ data[i]));
        return checksum;
    }

    public static boolean verify(byte[] data, byte checksum)
    {
        byte computed = 0;

        try {
            computed = xorChecksum(data);
        } catch (NullPointerException e) {
            return false;
        }

        if (computed == checksum)
            return true;
        else
            return false;
    }

}
