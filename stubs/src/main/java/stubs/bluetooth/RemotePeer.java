package stubs.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in: the far end of an RFCOMM socket, a device in range of the phone's Bluetooth stand-in.
 */
public interface RemotePeer {

    /**
     * Called when the app's socket connects to this device. fromApp gives what the app writes,
     * toApp takes what the device answers. The device serves them from a thread of its own.
     */
    void attach(InputStream fromApp, OutputStream toApp);
}
