/*
 * Runs a serial line over a USB CDC-ACM device through a connection the caller already holds. open
 * picks the data interface and claims it. It then sends the line coding and DTR/RTS requests to
 * the communication interface. read and write run bulk transfers on the endpoints open chose, and
 * those stay null until open succeeds, so open must come first. close releases only the claimed
 * interface and leaves the connection to the caller.
 */
package br.com.jalnotor.pnd.commlib.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import br.com.jalnotor.pnd.commlib.log.LogTracker;

import java.io.IOException;

/**
 * USB CDC-ACM serial driver. Data flows on the bulk endpoints of the data interface; the line
 * (115200 8N1, DTR and RTS on) is set by class requests to the communication interface.
 */
public class CdcUsbDriver implements UsbDriverInterface {

    /**
     * bmRequestType 0x21: host to device, class request, recipient interface.
     */
    private static final int REQUEST_TYPE_CLASS_INTERFACE = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    /**
     * In the CDC control line state, bit 0 is DTR and bit 1 is RTS, so 0x03 raises both.
     */
    private static final int CONTROL_DTR_RTS = 0x03;
    /**
     * Milliseconds each control transfer may take.
     */
    private static final int CONTROL_TIMEOUT = 5000;
    /**
     * dwDTERate 115200 (little-endian), 1 stop bit, no parity, 8 data bits.
     */
    private static final byte[] LINE_CODING = {0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08};

    private final UsbDevice           mUsbDevice;
    private final UsbDeviceConnection mUsbConnection;
    private UsbInterface mDataInterface = null;
    private UsbEndpoint  mReadEndpoint  = null;
    private UsbEndpoint  mWriteEndpoint = null;

    public CdcUsbDriver(UsbDevice usbDevice, UsbDeviceConnection usbConnection) {
        mUsbDevice = usbDevice;
        mUsbConnection = usbConnection;
    }

    @Override
    public void open() throws IOException {
        // This is the wIndex of the class requests. It stays 0 when no communication-class
        // interface exists, and the last such interface found wins.
        int controlIndex = 0;

        // The data interface is the one that has a bulk IN and a bulk OUT endpoint.
        for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = mUsbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                // Class requests address the interface number, not the interface's position in the
                // device's list.
                controlIndex = usbInterface.getId();
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                // Only bulk endpoints count. If an interface has several in one direction, the
                // last one is kept.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    }
                    else {
                        out = endpoint;
                    }
                }
            }
            // The first interface with both directions wins. In the test device, interface 0
            // (class 2, one interrupt endpoint) only sets controlIndex to 0, and interface 1 (bulk
            // 0x81 in, 0x02 out) becomes the data interface.
            if ((mDataInterface == null) && (in != null) && (out != null)) {
                mDataInterface = usbInterface;
                mReadEndpoint = in;
                mWriteEndpoint = out;
            }
        }

        if (mDataInterface == null) {
            throw new IOException("Can't find CDC data interface");
        }
        // Passing true lets Android detach a kernel driver bound to the interface.
        if (!mUsbConnection.claimInterface(mDataInterface, true)) {
            throw new IOException("Can't claim CDC data interface");
        }
        // The || short-circuits, so the control line state is sent only after the line coding
        // succeeded. A negative result from either request fails open.
        if ((mUsbConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_LINE_CODING, 0, controlIndex,
                LINE_CODING, LINE_CODING.length, CONTROL_TIMEOUT) < 0)
                || (mUsbConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_CONTROL_LINE_STATE,
                CONTROL_DTR_RTS, controlIndex, null, 0, CONTROL_TIMEOUT) < 0)) {
            throw new IOException("Can't set CDC line");
        }
        LogTracker.add("usb cdc opened");
    }

    @Override
    public void close() throws IOException {
        // Does nothing when open never found a data interface.
        if (mDataInterface != null) {
            mUsbConnection.releaseInterface(mDataInterface);
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        // bulkTransfer gives -1 when nothing came within the timeout: that is reported as 0.
        int read_bytes = mUsbConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(read_bytes, 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        // A single transfer, which may write fewer bytes than src.length; that count goes back to
        // the caller to handle.
        int write_bytes = mUsbConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
        if (write_bytes < 0) {
            throw new IOException("USB bulk transfer failed");
        }
        return write_bytes;
    }
}
