/*
 * Fake driver for tests: open and close only toggle a flag, each read returns the same 22-byte
 * frame, and writes are discarded.
 */
package br.com.jalnotor.pnd.commlib.dummy;

import br.com.jalnotor.pnd.commlib.CommDriverInterface;

import java.io.IOException;

/**
 * This class is intended to use as virtual device to test purpose.
 * It bypass physics drivers
 */
public class DummyController implements CommDriverInterface {

    /**
     * Reported by isConnected(); false until open() is first called.
     */
    private boolean isConnected;

    public DummyController()
    {
    }

    @Override
    public void open() throws IOException {
        isConnected = true;
    }

    @Override
    public void close() throws IOException {
        isConnected = false;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {

        // Fixed test frame
        dest[0] = 0x24; dest[1] = 0x50; dest[2] = 0x50; dest[3] = 0x53;
        // dest must hold at least 22 bytes, or these stores throw ArrayIndexOutOfBoundsException;
        // any later bytes are left untouched.
        dest[4] = 0x54; dest[5] = 0x6F; dest[6] = 0x00; dest[7] = 0x00;
        dest[8] = 0x00; dest[9] = 0x00; dest[10] = 0x02; dest[11] = 0x05;
        dest[12] = 0x00; dest[13] = 0x6B; dest[14] = (byte)0xFF;
        dest[15] = (byte)0xF3; dest[16] = (byte)0xB9; dest[17] = 0x68;
        dest[18] = 0x2F; dest[19] = 0x7B; dest[20] = 0x3D; dest[21] = 0x0D;

        return 22;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        // The data is ignored and 0 bytes are reported as written.
        return 0;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }
}
