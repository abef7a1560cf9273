/*
 * Holds its own copy of the first len bytes of a buffer, returned by getData.
 */
package app.comm;

import java.util.Arrays;

public class Packet
{
    private byte data[];

    public Packet(byte data[], int len)
    {
        this.data = Arrays.copyOfRange(data,0, len);
    }

    public byte[] getData()
    {
        return data;
    }
}
