/*
 * Contract through which UsbHostController drives its CdcUsbDriver, forwarding open, close, read
 * and write with the caller's timeout.
 */
package br.com.jalnotor.pnd.commlib.usb;

import java.io.IOException;

/*
 * Interface for host USB drivers.
 */

public interface UsbDriverInterface {

    void open() throws IOException;
    void close() throws IOException;

    int read(byte[] dest, int timeoutMillis) throws IOException;
    int write(byte[] src, int timeoutMillis) throws IOException;

}
