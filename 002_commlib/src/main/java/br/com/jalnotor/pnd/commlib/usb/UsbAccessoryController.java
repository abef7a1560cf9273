/*
 * Talks to an Android USB accessory through the file descriptor that UsbManager opens for it.
 * open() wraps that one descriptor in an input and an output stream. read and write use these
 * streams and ignore the timeout. close() releases the descriptor and both streams, and
 * isConnected() only tells whether the streams exist. Every open, close and failed open is
 * recorded in LogTracker.
 */
package br.com.jalnotor.pnd.commlib.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import br.com.jalnotor.pnd.commlib.CommDriverInterface;
import br.com.jalnotor.pnd.commlib.log.LogTracker;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbAccessoryController implements CommDriverInterface {

    private UsbManager mUsbManager;
    private UsbAccessory mUsbAccessory;

    private ParcelFileDescriptor mFileDescriptor;
    private InputStream          mInStream;
    private OutputStream         mOutStream;

    public UsbAccessoryController(UsbManager usbManager, UsbAccessory usbAccessory){
        mUsbManager = usbManager;
        mUsbAccessory = usbAccessory;
    }

    @Override
    public void open() throws IOException {
        if( (mUsbManager != null) && (mUsbAccessory != null) ) {

            // A null descriptor means the accessory could not be opened, and it is turned into an
            // IOException below.
            mFileDescriptor = mUsbManager.openAccessory(mUsbAccessory);

            if (mFileDescriptor != null) {

                FileDescriptor fd = mFileDescriptor.getFileDescriptor();

                // Both streams share the same descriptor, so closing either one affects the other.
                mInStream = new FileInputStream(fd);
                mOutStream = new FileOutputStream(fd);
                LogTracker.add("accessory opened");
                LogTracker.add("accessory mode: " + mUsbAccessory.getModel() + " manufacturer: " + mUsbAccessory.getManufacturer() + " descrption: " + mUsbAccessory.getDescription());

            }
            else {
                LogTracker.add("accessory open fail");
                throw new IOException("Can't open usb accessory. File Descriptor is null");
            }
        }
        else {
            throw new IOException("Can't find usb accessory");
        }
    }

    @Override
    public void close() throws IOException {
        // The descriptor field is not cleared, so it is closed again on every later close() call.
        if (mFileDescriptor != null){
            mFileDescriptor.close();
        }

        if (mInStream != null){
            mInStream.close();
            // Clearing the streams makes isConnected() return false and makes read/write return 0.
            mInStream = null;
        }

        if (mOutStream != null){
            mOutStream.close();
            mOutStream = null;
        }
        LogTracker.add("accessory closed");
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        int read_bytes = 0;

        if (mInStream != null){
            // Blocks until data arrives; returns -1 at end of stream and 0 when the accessory is
            // not open.
            read_bytes = mInStream.read(dest);
        }

        return  read_bytes;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException
    {
        int write_bytes = 0;

        // When not open, nothing is sent and 0 is returned instead of an exception.
        if (mOutStream != null){
            mOutStream.write(src);
            write_bytes = src.length;
        }


        return write_bytes;
    }

    @Override
    public boolean isConnected()
    {
        boolean isOpen = false;

        // True only between a successful open() and close(); it does not check whether the
        // accessory is still attached.
        if ( (mInStream != null) && (mOutStream != null) ){
            isOpen = true;
        }

        return isOpen;
    }

}
