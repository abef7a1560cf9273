/*
 * Transport with no device behind it. Connect and close only toggle the flag that isConnected
 * reports, and write accepts nothing and returns 0. Every read fills the same 22 fixed bytes.
 */
package app.comm.dummy;

import app.comm.Transport;

public class DummyTransport implements Transport
{
    private boolean connected;
    @Override
    public int read(byte[] data, int timeout)
    {
        // Needs a buffer of at least 22 bytes; ReceiverThread passes 512. The timeout is ignored
        // and the call returns at once, so the receiver delivers this packet about every 10 ms.
        data[0] = 0x24;
        data[1] = 0x50;
        data[2] = 0x50;
        data[3] = 0x53;
        data[4] = 0x54;
        data[5] = 0x6F;
        data[6] = 0x00;
        data[7] = 0x00;
        data[8] = 0x00;
        data[9] = 0x00;
        data[10] = 0x02;
        data[11] = 0x05;
        data[12] = 0x00;
        data[13] = 0x6B;
        data[14] = (byte) 0xFF;
        data[15] = (byte) 0xF3;
        data[16] = (byte) 0xB9;
        data[17] = 0x68;
        data[18] = 0x2F;
        data[19] = 0x7B;
        data[20] = 0x3D;
        data[21] = 0x0D;
        return 22;
    }

    @Override
    public void connect()
    {
        connected = true;
    }

    @Override
    public int write(byte[] data, int timeout)
    {
        return 0;
    }

    @Override
    public void close()
    {
        connected = false;
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }
}
