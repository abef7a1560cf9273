/*
 * Robolectric tests of CommController, and of CommController2, over each link type. The test is
 * its own listener: every callback becomes a string in a blocking queue, and await drains that
 * queue until the wanted string arrives. USB host links run against the CDC device built by
 * cdcDevice, with the UsbDeviceEnd shadow as its far end. Bluetooth uses Robolectric's socket
 * shadow pipes, and the accessory link a temp file. Retry tests count the "retry reconnect" lines
 * logged under the CommLib tag.
 */
package br.com.jalnotor.pnd.commlib;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import br.com.jalnotor.pnd.commlib.CommController.CommError;
import br.com.jalnotor.pnd.commlib.CommController.CommType;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import stubs.usb.UsbDeviceEnd;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceEnd.class)
public class CommControllerTest implements CommControllerListener {

    /**
     * The frame the DUMMY driver is expected to deliver, compared as one string.
     */
    static final String FRAME = "$PPSTo\0\0\0\0\2\5\0k\u00ff\u00f3\u00b9h/{=\r";

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final CommController comm = new CommController(RuntimeEnvironment.getApplication(), this);

    /**
     * ISO-8859-1 maps each byte 0 to 255 to exactly one char, so binary data compares byte for
     * byte with FRAME.
     */
    public void onDataReceived(CommData data) { events.add("data " + new String(data.get(), java.nio.charset.StandardCharsets.ISO_8859_1)); }
    public void onConnect(CommType type) { events.add("connect " + type); }
    public void onDisconnect(CommType type) { events.add("disconnect " + type); }
    public void onError(CommType type, CommError error) { events.add(error + " " + type); }

    /**
     * Polls with the time left out of 5 s and drops every other event on the way. An event that
     * arrived before it was awaited is therefore lost, and a null from a timed-out poll ends in
     * the failing assert.
     */
    void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!event.equals(events.poll(end - System.currentTimeMillis(), MILLISECONDS))) {
            assertTrue("no " + event, System.currentTimeMillis() < end);
        }
    }

    /**
     * Interface 0 is class 2 with one interrupt IN endpoint (attributes 3, address 0x83).
     * Interface 1 is class 10 with bulk OUT 0x02 and bulk IN 0x81 (attributes 2). This is the
     * layout CdcUsbDriver.open needs.
     */
    static UsbDevice cdcDevice() {
        UsbInterface control = new UsbInterface(0, 0, null, 2, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, 3, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, null, 10, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[] {control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 2, 0, 0, null, null, "1",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** The USB device sends "hi", which must arrive; the controller's "ok" must reach the device. */
    void usbExchange(Consumer<CommData> send) throws Exception {
        UsbDeviceEnd device = UsbDeviceEnd.claimed();
        device.writeIncomingData("hi".getBytes());
        await("data hi");
        // The send step comes from the caller, so the same check covers CommController and
        // CommController2.
        send.accept(new CommData("ok".getBytes(), 2));
        byte[] sent = new byte[2];
        // readFully blocks until both bytes have reached the device side.
        new DataInputStream(device.getOutgoingDataStream()).readFully(sent);
        assertEquals("ok", new String(sent));
    }

    /**
     * Counts over the whole log, so a later count includes earlier attempts in the same test.
     */
    long retries() {
        return ShadowLog.getLogsForTag("CommLib").stream().filter(l -> l.msg.equals("retry reconnect")).count();
    }

    /**
     * Data fed through the returned shadow's input feeder shows up as received data, and the
     * controller's writes appear on its output sink.
     */
    ShadowBluetoothSocket bluetooth() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        comm.setBluetoothDevice(device);
        return shadowOf(device.createRfcommSocketToServiceRecord(null));
    }

    @After
    public void stopRetries() {
        // Turning auto-reconnect off cancels a waiting retry, as
        // autoReconnectOffCancelsWaitingRetry shows, so no retry outlives the test.
        comm.setAutoReconnect(false);
    }

    @Test
    public void dummyLink() throws Exception {
        comm.startConnection(CommType.DUMMY);
        await("connect DUMMY");
        await("data " + FRAME);
        comm.endConnection();
        await("disconnect DUMMY");
        assertFalse(comm.isConnected());
    }

    @Test
    public void bluetoothLinkOutlivesUsbDetach() throws Exception {
        ShadowBluetoothSocket socket = bluetooth();
        comm.startConnection(CommType.BLUETOOTH);
        await("connect BLUETOOTH");
        socket.getInputStreamFeeder().write("hi".getBytes());
        await("data hi");
        // A USB detach leaves a Bluetooth link connected and able to send.
        comm.usbDetached();
        assertTrue(comm.isConnected());
        comm.sendData(new CommData("ok".getBytes(), 2));
        byte[] sent = new byte[2];
        new DataInputStream(socket.getOutputStreamSink()).readFully(sent);
        assertEquals("ok", new String(sent));
        comm.endConnection();
        await("disconnect BLUETOOTH");
    }

    @Test
    public void usbHostLink() throws Exception {
        comm.setUsbDevice(cdcDevice());
        comm.startConnection(CommType.USB_HOST);
        await("connect USB_HOST");
        usbExchange(comm::sendData);
        // On a USB host link, detaching ends the link with a disconnect event.
        comm.usbDetached();
        await("disconnect USB_HOST");
    }

    @Test
    public void usbAccessoryLink() throws Exception {
        // The accessory link both reads and appends to this file: the "hi" written first is
        // received, and the sent "ok" lands after it as "hiok".
        File file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        Files.write(file.toPath(), "hi".getBytes());
        comm.setUsbAccessory(new UsbAccessory("maker", "model", null, "1", null, "1"));
        comm.startConnection(CommType.USB_ACCESSORY);
        await("connect USB_ACCESSORY");
        await("data hi");
        comm.sendData(new CommData("ok".getBytes(), 2));
        // Waits up to 100 × 20 ms = 2 s for the four bytes.
        for (int i = 0; i < 100 && file.length() < 4; i++) Thread.sleep(20);
        assertEquals("hiok", new String(Files.readAllBytes(file.toPath())));
        comm.usbDetached();
        await("disconnect USB_ACCESSORY");
    }

    @Test
    public void failedConnectIsRetriedAfterPeriod() throws Exception {
        comm.setAutoReconnect(true);
        comm.setRetyPeriod(300);
        UsbDevice device = cdcDevice();
        long start = System.currentTimeMillis();
        comm.startConnection(CommType.USB_HOST);
        // The device is set only after the first attempt has failed. With a 300 ms period, the
        // connect therefore comes no sooner than the retry, checked against 250 ms.
        comm.setUsbDevice(device);
        await("connect USB_HOST");
        assertTrue(System.currentTimeMillis() - start >= 250);
    }

    @Test
    public void maxRetriesEndInTimeOut() throws Exception {
        comm.setAutoReconnect(true);
        comm.setRetyPeriod(10);
        comm.setMaxRetries(3);
        comm.startConnection(CommType.USB_HOST);
        await("CONNECTION_TIME_OUT USB_HOST");
        // Three retries 10 ms apart, then the time-out, after which the controller no longer
        // counts as connecting.
        assertEquals(3, retries());
        assertFalse(comm.isConnecting());
        comm.startConnection(CommType.USB_HOST);
        await("CONNECTION_TIME_OUT USB_HOST");
        // A new start gets three fresh retries, so the log now holds 3 + 3 = 6.
        assertEquals(6, retries());
    }

    @Test
    public void autoReconnectOffCancelsWaitingRetry() throws Exception {
        comm.setAutoReconnect(true);
        comm.setRetyPeriod(1000);
        comm.startConnection(CommType.USB_HOST);
        // 300 ms into a 1000 ms retry wait.
        Thread.sleep(300);
        comm.setAutoReconnect(false);
        await("disconnect USB_HOST");
        // The 1.2 s of silence runs past where the cancelled retry would have fired.
        assertNull(events.poll(1200, MILLISECONDS));
        assertFalse(comm.isConnecting());

        // The cancelled retry is not taken for a pending one once a later link is up.
        comm.setAutoReconnect(true);
        comm.startConnection(CommType.DUMMY);
        await("connect DUMMY");
        comm.setAutoReconnect(false);
        // Turning auto-reconnect off while a link is up gives no disconnect for it.
        assertFalse(events.contains("disconnect DUMMY"));
        comm.endConnection();
    }

    @Test
    public void readErrorEndsLinkAndRetries() throws Exception {
        OutputStream feeder = bluetooth().getInputStreamFeeder();
        comm.setAutoReconnect(true);
        comm.setRetyPeriod(10);
        comm.startConnection(CommType.BLUETOOTH);
        await("connect BLUETOOTH");
        // The pipe's writer thread ends: the next read fails, as on a dropped link.
        Thread writer = new Thread(() -> { try { feeder.write(1); } catch (Exception e) {} });
        writer.start();
        writer.join();
        await("disconnect BLUETOOTH");
        // Polls up to 2 s for the first retry after the dropped link.
        for (int i = 0; i < 100 && retries() == 0; i++) Thread.sleep(20);
        assertTrue(retries() > 0);
    }

    @Test
    public void commController2() throws Exception {
        CommController2 made = Robolectric.setupService(CommController2.class);
        // Bound as a service, it hands out itself through the binder's getService.
        assertSame(made, ((CommController2.CommBinder) made.onBind(new Intent())).getService());
        CommController2 comm2 = new CommController2(RuntimeEnvironment.getApplication(), this);
        comm2.setAutoReconnect(true);
        UsbDevice device = cdcDevice();
        long start = System.currentTimeMillis();
        comm2.startConnection(CommType.USB_HOST);
        comm2.setUsbDevice(device);
        await("connect USB_HOST");
        // With no period set, the first retry came no sooner than 900 ms after the start.
        assertTrue(System.currentTimeMillis() - start >= 900);
        comm2.setAutoReconnect(false);
        usbExchange(comm2::sendData);
        comm2.endConnection();
        await("disconnect USB_HOST");
    }
}
