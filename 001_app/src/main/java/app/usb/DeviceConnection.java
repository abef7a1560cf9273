/*
 * Makes a USB host device link startable through Transport.connect(); the constructor only passes
 * the manager and device on to the library class.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.comm.Transport;
import br.com.jalnotor.pnd.commlib.usb.UsbHostController;

import java.io.IOException;

/**
 * The library's UsbHostController as the app's Transport.
 */
public class DeviceConnection extends UsbHostController implements Transport
{
    public DeviceConnection(UsbManager usbManager, UsbDevice usbDevice)
    {
        super(usbManager, usbDevice);
    }

    @Override
    public void connect() throws IOException
    {
        // Opening is left wholly to the inherited open().
        open();
    }
}
