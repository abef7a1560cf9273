/*
 * init() must run before getInstance() returns anything but null, and destroy() clears it again. A
 * caller picks the Bluetooth device with connect(), sets retries and delay, and then calls
 * startConnection(). The controller reports back through the CommListener methods, which fan out
 * to each registered listener. Frames parsed from incoming bytes go to the OpenHandler singleton.
 */
package com.pellenex.eldupdate;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.comm.CommController;
import app.comm.CommListener;
import app.comm.Packet;
import com.pellenex.eldupdate.pmp.PmpFrameReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the one connection to the dongle. Received bytes go to the frame reader while the buffer
 * is enabled, and the controller's callbacks reach every ConnectionListener on its worker threads.
 */
public class CommService implements CommListener {

    /**
     * Each callback does nothing unless overridden.
     */
    public static abstract class ConnectionListener {
        public void onBeforeConnect(CommController.ConnectionType type) {
        }

        public void onConnecting(CommController.ConnectionType type) {
        }

        public void onConnected(CommController.ConnectionType type) {
        }

        public void onDisconnected(CommController.ConnectionType type) {
        }

        public void onError(CommController.ConnectionType type) {
        }

        public void onConnectionFailed(CommController.ConnectionType type) {
        }
    }

    private static CommService instance;

    private CommController controller;
    private PmpFrameReader frameReader;
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener may add or remove listeners
     * during a callback without breaking the loops below.
     */
    private List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private BluetoothDevice device;
    /**
     * Volatile because it is written by callers of setBufferEnabled and read in onDataReceived,
     * which runs on the controller's threads.
     */
    private volatile boolean bufferEnabled;

    private CommService(Context context) {
        controller = new CommController(context, this);
        // The reader keeps the OpenHandler that exists now; a handler created after
        // OpenHandler.shutdown() does not get frames from this reader.
        frameReader = new PmpFrameReader(OpenHandler.getInstance());
    }

    public static void init(Context context) {
        instance = new CommService(context.getApplicationContext());
    }

    public static CommService getInstance() {
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stores the device and hands it to the controller; the connection itself is requested
     * separately through startConnection().
     */
    public void connect(BluetoothDevice device) {
        this.device = device;
        controller.setBluetoothDevice(device);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Each listener gets onBeforeConnect and then onConnecting before the controller is asked to
     * connect, so listeners see the attempt begin before any result.
     */
    public void startConnection(CommController.ConnectionType type) {
        for (ConnectionListener listener : listeners) {
            listener.onBeforeConnect(type);
            listener.onConnecting(type);
        }
        controller.connect(type);
    }

    /**
     * 0 turns reconnect off, -1 retries without limit.
     */
    public void setRetries(int retries) {
        // For example, setRetries(3) stores 3 as the maximum and enables reconnect, while
        // setRetries(0) stores 0 and disables it.
        controller.setMaxRetries(retries);
        controller.setReconnectEnabled(retries != 0);
    }

    public void setTimeout(int delay) {
        controller.setReconnectDelay(delay);
    }

    public void setBufferEnabled(boolean enabled) {
        bufferEnabled = enabled;
    }

    public boolean isConnected() {
        return controller.isConnected();
    }

    public boolean isLinked() {
        return isConnected();
    }

    public boolean isActive() {
        return controller.isConnecting();
    }

    public boolean isBusy() {
        return isActive();
    }

    /**
     * True once the link is down while reconnect is on, so a retry is waiting or under way.
     */
    public boolean isRetrying() {
        return controller.isReconnectEnabled() && !controller.isConnected();
    }

    public void disconnect() {
        // Reconnect is switched off first, so this disconnect is not followed by a retry.
        controller.setReconnectEnabled(false);
        controller.disconnect();
    }

    public void send(byte[] data) {
        // The length given is the array's full size, so the whole array is sent.
        controller.sendPacket(new Packet(data, data.length));
    }

    @Override
    public void onConnected(CommController.ConnectionType connectionType) {
        for (ConnectionListener listener : listeners)
            listener.onConnected(connectionType);
    }

    @Override
    public void onDisconnected(CommController.ConnectionType connectionType) {
        for (ConnectionListener listener : listeners)
            listener.onDisconnected(connectionType);
    }

    @Override
    public void onConnectFailed(CommController.ConnectionType connectionType, CommController.ConnectError error) {
        // A failed connect reaches each listener twice, first as onError and then as
        // onConnectionFailed; the ConnectError detail is not passed on.
        for (ConnectionListener listener : listeners) {
            listener.onError(connectionType);
            listener.onConnectionFailed(connectionType);
        }
    }

    @Override
    public void onDataReceived(Packet packet) {
        // While the buffer is off, incoming bytes are dropped rather than kept for later.
        if (bufferEnabled)
            frameReader.feed(packet.getData());
    }
}
