/*
 * Contract each link driver meets: open and close the link, read and write bytes with a timeout,
 * and report its connection state.
 */
package br.com.jalnotor.pnd.commlib;

import java.io.IOException;

public interface CommDriverInterface {

    public void open() throws IOException;
    public void close() throws IOException;
    public int read(byte[] data, int timeout) throws IOException;
    public int write(byte[] data, int timeout) throws IOException;
    public boolean isConnected();

}
