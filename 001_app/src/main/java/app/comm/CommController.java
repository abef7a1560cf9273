/*
 * Owns one connection at a time to a Bluetooth, USB host, USB accessory or dummy device and
 * reports its life cycle to a CommListener. The caller sets the target device and then calls
 * connect with a type. A background thread opens the chosen Transport and, on success, starts a
 * ReceiverThread that polls for data and forwards packets, while sendPacket writes each packet on
 * its own thread. A failed connect or a disconnect can schedule a ReconnectThread, which waits
 * reconnectDelay ms and calls connect again, bounded by maxRetries unless that is -1.
 */
package app.comm;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.comm.bluetooth.BluetoothTransport;
import app.comm.dummy.DummyTransport;
import app.comm.log.CommLog;
import app.usb.AccessoryConnection;
import app.usb.DeviceConnection;

import java.io.IOException;

public class CommController
{

    public enum ConnectError
    {
        CONNECT_FAIL,
        FORCED_DISCONNECTION,
        CONNECTION_TIME_OUT
    }

    public enum ConnectionType
    {
        BLUETOOTH,
        USB_HOST,
        USB_ACCESSORY,
        DUMMY,
        NONE
    }

    private Context context;
    private boolean started = false;
    private ConnectionType connectionType = ConnectionType.NONE;
    private CommListener listener = null;
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private BluetoothDevice bluetoothDevice = null;
    private UsbAccessory usbAccessory = null;
    /**
     * Current transport, replaced on each connect and set to null by disconnect; worker threads
     * copy it to a local before use because disconnect may clear it meanwhile.
     */
    private Transport connection = null;
    private ReceiverThread receiverThread = null;
    /**
     * Pending delayed reconnect. It sets this to null itself when its sleep ends, and
     * setReconnectEnabled(false) interrupts it and clears it.
     */
    private ReconnectThread reconnectThread = null;
    private boolean reconnectEnabled;
    /**
     * Delay before each reconnect attempt in milliseconds; the constructor sets it to 5000.
     */
    private int reconnectDelay;
    /**
     * True from connect until the attempt succeeds or finally fails, and while a reconnect
     * scheduled by disconnect is pending.
     */
    private boolean connecting = false;
    /**
     * A value of -1, the constructor default, means retry without limit; retryCount counts
     * attempts started by ReconnectThread.
     */
    private int maxRetries;
    private int retryCount;

    public BluetoothDevice getBluetoothDevice()
    {
        return bluetoothDevice;
    }

    public void setReconnectDelay(int delay) {
        this.reconnectDelay = delay;
    }

    /**
     * Builds the transport for type from the device field set earlier, so the matching setter must
     * be called first, then opens it off the caller's thread. Returns at once; the outcome arrives
     * through the listener.
     */
    public void connect(final ConnectionType type)
    {
        Log.d("CommLib", "CommController Start Connection");

        switch (type) {
            case BLUETOOTH:
                connection = new BluetoothTransport(this.bluetoothDevice);
                break;
            case USB_HOST:
                connection = new DeviceConnection(this.usbManager, this.usbDevice);
                break;
            case USB_ACCESSORY:
                connection = new AccessoryConnection(this.usbManager, this.usbAccessory);
                break;
            case DUMMY:
                connection = new DummyTransport();
                break;
            // NONE creates no transport, so no connect thread is started below.
            case NONE:
                break;
        }
        // Recorded before the thread starts so the callbacks and any ReconnectThread use this
        // type.
        connectionType = type;

        CommLog.log("Start Connection: "+ type.name());
        connecting = true;
        if(connection!=null)
        {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocking open; any IOException goes to the retry path below.
                        connection.connect();
                        connecting = false;
                        listener.onConnected(connectionType);
                        receiverThread = new ReceiverThread();
                        receiverThread.start();
                        CommLog.log("Device Connected");
                        // A successful connect resets the retry budget for the next loss of link.
                        retryCount=0;
                    } catch (IOException e) {
                        CommLog.log("Comm Error: "+e.getMessage());
                        try{
                            // Closes the half-opened transport before retrying; a failed close is
                            // ignored so the retry logic still runs.
                            if(connection!=null)
                                connection.close();
                            }
                        catch (IOException ignored){}

                        if(isReconnectEnabled())
                        {
                            // Example: with maxRetries 3, ReconnectThread raises retryCount to 1,
                            // 2 and 3 before its connects. After the third retry fails, 3 < 3 is
                            // false and CONNECTION_TIME_OUT is reported.
                            if(retryCount < maxRetries || maxRetries==-1)
                            {

                                // If a live reconnect is already pending, this failure is dropped
                                // and that thread retries; a finished leftover is replaced and the
                                // count restarts at 0.
                                if(reconnectThread != null)
                                {
                                    if(!reconnectThread.isAlive())
                                    {
                                        reconnectThread = new ReconnectThread(connectionType);
                                        retryCount=0;
                                    }else
                                        return;
                                }
                                else
                                {
                                    reconnectThread = new ReconnectThread(connectionType);
                                }
                                reconnectThread.start();
                            }
                            else
                            {
                                // Reset so a later manual connect starts with the full retry
                                // budget.
                                connecting = false;
                                retryCount = 0;
                                listener.onConnectFailed(connectionType, ConnectError.CONNECTION_TIME_OUT);
                            }
                        }
                        else
                        {
                            connecting = false;
                            // With reconnect off, one failure ends the attempt.
                            listener.onConnectFailed(connectionType, ConnectError.CONNECT_FAIL);
                        }
                        return;
                    }
                }
            });
            thread.setName("ConnectThread");
            thread.start();
        }
    }

    /**
     * Each packet gets its own thread, so the order of writes across packets is not guaranteed.
     */
    public void sendPacket(Packet packet)
    {
        if(packet!=null) {
            new SenderThread(packet).start();
        }
    }

    public CommController(Context context, CommListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.reconnectDelay = 5000;
        this.maxRetries = -1;
        // Fetched once and shared by both USB transport types.
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.retryCount =0;
        Log.d("CommLib", "CommController constructor");
    }

    public void setBluetoothDevice(BluetoothDevice device)
    {
        this.bluetoothDevice = device;
    }

    public void setUsbDevice(UsbDevice device)
    {
        this.usbDevice = device;
    }

    public void setUsbAccessory(UsbAccessory accessory)
    {
        this.usbAccessory = accessory;
    }

    /**
     * Interrupting a sleeping ReconnectThread ends it before it calls connect. The cancelled thread
     * is dropped, so a later link is not reported as lost.
     */
    public synchronized void setReconnectEnabled(boolean enabled) {
        reconnectEnabled = enabled;
        // Turning reconnect off while a retry is pending also clears the connecting state and
        // reports onDisconnected. With nothing pending, only the flag changes.
        if(!reconnectEnabled)
        {
            if(reconnectThread != null) {
                reconnectThread.interrupt();
                reconnectThread = null;
                connecting = false;
                listener.onDisconnected(connectionType);
            }
        }
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean isConnected()
    {
        // Reports false when no transport exists; otherwise asks the transport.
        if(connection == null)
            return false;
        else
            return connection.isConnected();
    }

    /**
     * Synchronized, so the receiver's error path and a caller cannot close the link at the same
     * time. Once connection is null, a further call does nothing.
     */
    public synchronized void disconnect()
    {
        Log.d("CommLib", "End connection");
        if(connection!=null)
        {
            try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            listener.onDisconnected(connectionType);
            // Must run before connectionType is reset below, because the new ReconnectThread
            // captures the current type here.
            if(isReconnectEnabled())
            {
                connecting = true;
                if(reconnectThread != null) {
                    if(!reconnectThread.isAlive()) {
                        reconnectThread = new ReconnectThread(connectionType);
                        retryCount = 0;
                        reconnectThread.start();
                    }
                } else {
                    reconnectThread = new ReconnectThread(connectionType);
                    reconnectThread.start();
                }
            }

            connection = null;
            connectionType = ConnectionType.NONE;

            if(receiverThread != null)
            {
                // Only sets a flag; the receiver exits at its next loop check, after any read in
                // progress returns.
                receiverThread.requestStop();
                receiverThread = null;
            }

        }
    }

    public synchronized boolean isReconnectEnabled() {
        return reconnectEnabled;
    }


    /**
     * Loop: read up to 512 bytes with a 100 ms timeout, forward any non-zero count as a Packet,
     * then sleep 10 ms.
     */
    private class ReceiverThread extends Thread
    {
        private boolean stopped = false;

        public ReceiverThread()
        {
            super("ReceiverThread");
        }

        public void requestStop()
        {
            // The flag is read and written under this thread's own lock so the loop sees the value
            // set by disconnect.
            synchronized (this)
            {
                stopped = true;
            }
        }

        @Override
        public void run()
        {
            while(true)
            {
                synchronized (this)
                {
                    if (stopped)
                    {
                        break; // Error on read or on close
                    }
                }
                byte[] bufReceive = new byte[512];
                try {
                    // Local copy, so a concurrent disconnect that clears connection cannot cause a
                    // null dereference during the read.
                    Transport transport = connection;
                    if(transport != null)
                    {
                        int bytes = transport.read(bufReceive, 100);
                        if(bytes != 0)
                        {
                            listener.onDataReceived(new Packet(bufReceive, bytes));
                        }
                        sleep(10);
                    }
                } catch (IOException e) {
                    Log.d("CommLib", "I/O exception while reading.");
                    // A read error counts as loss of link: disconnect reports it and may schedule
                    // a reconnect, and this thread then ends.
                    disconnect();
                    break;
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop continues until
                    // requestStop.
                    Log.d("CommLib", "Thread sleep interrupted.");
                }
            }
        }
    }

    /**
     * Writes one packet with a 100 ms timeout; a write failure is only logged, and the listener is
     * not told.
     */
    private class SenderThread extends Thread
    {
        private Packet packet;
        public SenderThread(Packet packet)
        {
            super("SenderThread");
            this.packet = packet;
        }


        @Override
        public void run()
        {
            try {
                Transport transport = connection;
                if(transport!=null && packet!=null)
                {
                    transport.write(packet.getData(), 100);
                }
            } catch (IOException e) {
                Log.d("CommLib", "I/O exception while writing.");
                return;
            }
        }
    }


    private class ReconnectThread extends Thread
    {
        private ConnectionType connectionType;
        public ReconnectThread(ConnectionType connectionType)
        {
            super("ReconnectThread");
            this.connectionType = connectionType;
        }

        @Override
        public void run()
        {
            try {
                // An interrupt during this sleep, from setReconnectEnabled(false), ends the thread
                // without connecting.
                Thread.sleep(reconnectDelay);
                // No longer pending: a failure of this attempt schedules the next retry.
                reconnectThread = null;
                // Counted only when a limit is set, so an unlimited run never increases
                // retryCount.
                if(maxRetries!=-1)
                    retryCount++;
                Log.d("CommLib", "retry reconnect");
                // Runs the full connect path again; if that fails, it may start the next
                // ReconnectThread.
                connect(connectionType);
            } catch (InterruptedException e) {
                Log.d("CommLib", "interruped thread sleep");
            }
        }
    }

    public boolean isConnecting() {
        return connecting;
    }
}
