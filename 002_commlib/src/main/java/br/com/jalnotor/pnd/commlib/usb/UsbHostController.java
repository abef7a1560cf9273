/*
 * Runs a host-mode USB device through a CdcUsbDriver. open() first closes any earlier session. It
 * then opens a UsbDeviceConnection and builds and opens a fresh driver on it. read and write are
 * handed straight to that driver, and close() shuts the driver before the connection.
 */
package br.com.jalnotor.pnd.commlib.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import br.com.jalnotor.pnd.commlib.CommDriverInterface;

import java.io.IOException;

public class UsbHostController implements CommDriverInterface {

    private UsbManager          mUsbManager         = null;
    private UsbDevice           mUsbDevice          = null;
    private UsbDeviceConnection mUsbConnection      = null;
    private UsbDriverInterface  mUsbDriver          = null;

    public UsbHostController(UsbManager usbManager, UsbDevice usbDevice) {
        mUsbManager = usbManager;
        mUsbDevice = usbDevice;
    }

    @Override
    public void open() throws IOException {
        // Releases any previous driver and connection, so calling open() twice leaves only one
        // open connection.
        close();
        if( (mUsbManager != null) && (mUsbDevice != null) ) {
            if (mUsbConnection == null) {
                mUsbConnection = mUsbManager.openDevice(mUsbDevice);
            }
            if (mUsbConnection == null) {
                throw new IOException("Can't open USB connection. ");
            }

            // A new driver is created for each connection, because the old one was bound to the
            // connection that close() released.
            mUsbDriver = new CdcUsbDriver(mUsbDevice, mUsbConnection);

            mUsbDriver.open();
        }
        else{
            throw new IOException("Can't find usb device");
        }
    }

    @Override
    public void close() throws IOException {
        if (mUsbConnection != null) {
            // The driver is closed while its connection is still open, and only then is the
            // connection itself closed.
            mUsbDriver.close();
            mUsbConnection.close();
            mUsbConnection = null;
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        // Needs a successful open() first; until then mUsbDriver is null.
        return mUsbDriver.read(dest,timeoutMillis);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        return mUsbDriver.write(src, timeoutMillis);
    }

    @Override
    public boolean isConnected() {

        boolean isConnected = false;
        // True once openDevice returned a connection, even if the driver's open() then threw.
        if (mUsbConnection != null){
            isConnected = true;
        }
        return isConnected;
    }
}
