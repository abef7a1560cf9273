package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Stand-in: the USB device's end of a UsbDeviceConnection. Robolectric's shadow writes on every
 * bulkTransfer, even on an IN endpoint; here an IN transfer returns what the device sent
 * (writeIncomingData), up to the buffer's length, or 0 after the timeout. OUT transfers
 * stay Robolectric's: getOutgoingDataStream() gives what the host wrote.
 * Register with @Config(shadows = UsbDeviceEnd.class).
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceEnd extends ShadowUsbDeviceConnection {

    private static UsbDeviceEnd claimed;

    private byte[] sent = new byte[0];

    /**
     * The device end whose interface the host claimed last.
     */
    public static UsbDeviceEnd claimed() {
        return claimed;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed = this;
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        synchronized (this) {
            long end = System.currentTimeMillis() + timeout;
            while (sent.length == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return 0;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            int n = Math.min(length, sent.length);
            System.arraycopy(sent, 0, buffer, offset, n);
            sent = Arrays.copyOfRange(sent, n, sent.length);
            return n;
        }
    }

    /**
     * The device sends data: the next IN transfers return it.
     */
    @Override
    public synchronized void writeIncomingData(byte[] data) {
        byte[] all = Arrays.copyOf(sent, sent.length + data.length);
        System.arraycopy(data, 0, all, sent.length, data.length);
        sent = all;
        notifyAll();
    }
}
