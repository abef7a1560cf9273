/*
 * Drives a real CommController under Robolectric against stubbed Bluetooth and USB ends, with the
 * test itself acting as the CommListener. Each callback becomes a text event on a blocking queue,
 * and await() consumes events until the expected one appears or 5 s pass. One test exchanges data
 * on the four connection types; the other checks retry timing, counting and cancellation.
 */
package app.comm;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.comm.CommController.ConnectError;
import app.comm.CommController.ConnectionType;

import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.bluetooth.BluetoothStack;
import stubs.usb.UsbDeviceEnd;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceEnd.class)
public class CommControllerTest implements CommListener {

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final CommController comm = new CommController(RuntimeEnvironment.getApplication(), this);
    final Packet ok = new Packet("ok".getBytes(), 2);

    public void onConnected(ConnectionType type) { events.add("connect " + type); }
    public void onDisconnected(ConnectionType type) { events.add("disconnect " + type); }
    public void onConnectFailed(ConnectionType type, ConnectError error) { events.add(error + " " + type); }
    /**
     * ISO-8859-1 maps each byte to exactly one char, so raw frame bytes such as 0xff compare
     * exactly against the expected strings.
     */
    public void onDataReceived(Packet packet) { events.add("data " + new String(packet.getData(), StandardCharsets.ISO_8859_1)); }

    void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Events that do not match are discarded, not put back. Once the deadline has passed, poll
        // returns null at once and the assertion fails.
        while (!event.equals(events.poll(end - System.currentTimeMillis(), MILLISECONDS))) {
            assertTrue("no " + event, System.currentTimeMillis() < end);
        }
    }

    void link(ConnectionType type) throws InterruptedException {
        comm.connect(type);
        await("connect " + type);
    }

    void end(ConnectionType type) throws InterruptedException {
        comm.disconnect();
        await("disconnect " + type);
    }

    @After
    public void stopRetries() {
        // Runs after each test so that a leftover retry does not keep going.
        comm.setReconnectEnabled(false);
    }

    @Test
    public void sendsAndReceivesPacketsOverFourTransports() throws Exception {
        link(ConnectionType.DUMMY);
        // This frame arrives without anything being sent, produced by the dummy connection after
        // connecting.
        await("data $PPSTo\0\0\0\0\2\5\0k\u00ff\u00f3\u00b9h/{=\r");
        end(ConnectionType.DUMMY);

        // A Bluetooth device in range that echoes what it gets.
        BluetoothAdapter.getDefaultAdapter().enable();
        // The lambda gets the app-to-device and device-to-app streams, and its thread copies one
        // into the other until a read returns 0 or less.
        comm.setBluetoothDevice(BluetoothStack.add("00:11:22:33:44:55", "echo", true, (fromApp, toApp) ->
                new Thread(() -> {
                    byte[] b = new byte[64];
                    try { for (int n; (n = fromApp.read(b)) > 0; ) toApp.write(b, 0, n); } catch (Exception e) {}
                }).start()));
        link(ConnectionType.BLUETOOTH);
        comm.sendPacket(ok);
        await("data ok");
        end(ConnectionType.BLUETOOTH);

        // A CDC layout: a control interface with one interrupt IN endpoint, and a data interface
        // with bulk OUT 0x02 and bulk IN 0x81.
        UsbInterface control = new UsbInterface(0, 0, null, 2, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, 3, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, null, 10, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[] {control, data});
        comm.setUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 2, 0, 0, null, null, "1",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default()));
        link(ConnectionType.USB_HOST);
        UsbDeviceEnd device = UsbDeviceEnd.claimed();
        // Bytes written on the device end arrive at the controller as incoming data.
        device.writeIncomingData("hi".getBytes());
        await("data hi");
        comm.sendPacket(ok);
        byte[] sent = new byte[2];
        // readFully blocks until both bytes of the sent packet have come out on the device end.
        new DataInputStream(device.getOutgoingDataStream()).readFully(sent);
        assertEquals("ok", new String(sent));
        end(ConnectionType.USB_HOST);

        // The accessory stub reads its input from this file and appends its output to it, so "hi"
        // is received and "ok" is added to it.
        File file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        Files.write(file.toPath(), "hi".getBytes());
        comm.setUsbAccessory(new UsbAccessory("maker", "model", null, "1", null, "1"));
        link(ConnectionType.USB_ACCESSORY);
        await("data hi");
        comm.sendPacket(ok);
        // The write is asynchronous, so this polls for up to about 2 s (100 times 20 ms) until all
        // four bytes are present.
        for (int i = 0; i < 100 && file.length() < 4; i++) Thread.sleep(20);
        assertEquals("hiok", new String(Files.readAllBytes(file.toPath())));
        end(ConnectionType.USB_ACCESSORY);
    }

    @Test
    public void reconnectRules() throws Exception {
        comm.setReconnectEnabled(true);
        comm.setReconnectDelay(100);
        // With 2 retries 100 ms apart, the attempt fails only after at least 200 ms, and CommLib
        // logs "retry reconnect" once for each retry.
        comm.setMaxRetries(2);
        long start = System.currentTimeMillis();
        comm.connect(ConnectionType.USB_HOST);
        await("CONNECTION_TIME_OUT USB_HOST");
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(2, ShadowLog.getLogsForTag("CommLib").stream().filter(l -> l.msg.equals("retry reconnect")).count());

        // A 1000 ms delay leaves the controller waiting between retries when reconnect is switched
        // off at 300 ms.
        comm.setReconnectDelay(1000);
        comm.connect(ConnectionType.USB_HOST);
        Thread.sleep(300);
        comm.setReconnectEnabled(false);
        await("disconnect USB_HOST");
        // No further event within 1.2 s shows that the waiting retry was dropped and not run late.
        assertNull(events.poll(1200, MILLISECONDS));
        assertFalse(comm.isConnecting());

        // The cancelled retry is not taken for a pending one once a later link is up.
        comm.setReconnectEnabled(true);
        link(ConnectionType.DUMMY);
        // Switching reconnect off while DUMMY is connected must not raise a disconnect event.
        comm.setReconnectEnabled(false);
        assertFalse(events.contains("disconnect DUMMY"));
        comm.disconnect();
    }
}
