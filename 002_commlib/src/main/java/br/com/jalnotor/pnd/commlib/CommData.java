/*
 * Holds its own copy of the first size bytes of a buffer, so later reuse of the source leaves it
 * unchanged.
 */
package br.com.jalnotor.pnd.commlib;

import java.util.Arrays;

public class CommData {

    private byte[] mDataBuffer;

    public CommData (byte[] data, int size) {
        mDataBuffer = Arrays.copyOfRange(data, 0, size);
    }

    public byte[] get() {
        return mDataBuffer;
    }

    public int getDataLength() {
        return mDataBuffer.length;
    }
}
