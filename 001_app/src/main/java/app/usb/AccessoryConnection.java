/*
 * Makes a USB accessory link startable through Transport.connect(); the constructor only passes
 * the manager and accessory on to the library class.
 */
package app.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import app.comm.Transport;
import br.com.jalnotor.pnd.commlib.usb.UsbAccessoryController;

import java.io.IOException;

/**
 * The library's UsbAccessoryController as the app's Transport.
 */
public class AccessoryConnection extends UsbAccessoryController implements Transport
{
    public AccessoryConnection(UsbManager usbManager, UsbAccessory usbAccessory)
    {
        super(usbManager, usbAccessory);
    }

    @Override
    public void connect() throws IOException
    {
        // No extra setup happens here before the inherited open().
        open();
    }
}
