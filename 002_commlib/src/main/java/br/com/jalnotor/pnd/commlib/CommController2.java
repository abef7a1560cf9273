/*
 * Runs the same single-link controller as an Android Service that clients reach through CommBinder
 * from onBind. startConnection builds a driver for the chosen type from the stored device and
 * opens it on a ConnectThread. Success reports onConnect and starts a ReceiverThread that forwards
 * incoming bytes. Failure reports CONNECT_FAIL or, with auto-reconnect on, starts a
 * ReconnectThread that waits one second and calls startConnection again. endConnection closes the
 * driver, reports the disconnect and may schedule the same retry. Retries have no limit and stop
 * only on a successful connect or when auto-reconnect is turned off.
 */
package br.com.jalnotor.pnd.commlib;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import br.com.jalnotor.pnd.commlib.bluetooth.BluetoothController;
import br.com.jalnotor.pnd.commlib.dummy.DummyController;
import br.com.jalnotor.pnd.commlib.log.LogTracker;
import br.com.jalnotor.pnd.commlib.usb.UsbAccessoryController;
import br.com.jalnotor.pnd.commlib.usb.UsbHostController;

import java.io.IOException;

public class CommController2 extends Service {

    public class CommBinder extends Binder {
        /**
         * Package-private, so only code in this package can get the service back from the binder.
         */
        CommController2 getService() {
            return CommController2.this;
        }
    }

    private CommControllerListener mCommListener;

    private Context mContext;

    private CommController.CommType mCurrComm;

    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private BluetoothDevice mBluetoothDevice;
    private UsbAccessory mUsbAccessory;

    private CommDriverInterface mCommHandler;
    private ReceiverThread mReceiverThread;
    private ReconnectThread mReconnectThread;

    private boolean mAutoReconnect;
    private boolean mIsConnecting;

    /**
     * The same binder is returned to every client that binds.
     */
    private final IBinder mBinder = new CommBinder();

    /**
     * Builds a controller outside the service lifecycle, taking the USB manager from the given
     * context at once.
     */
    public CommController2(Context context, CommControllerListener listener) {

        mCommHandler = null;
        mCurrComm = CommController.CommType.NONE;
        mCommListener = null;
        mContext = null;
        mUsbManager = null;
        mUsbDevice = null;
        mBluetoothDevice = null;
        mUsbAccessory = null;
        mReceiverThread = null;
        mReconnectThread = null;

        mIsConnecting = false;
        mAutoReconnect = false;

        mContext = context;
        mCommListener = listener;

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The platform's way of making the service: the USB manager comes in onCreate, once the
     * service has its context.
     */
    public CommController2() {
        mCurrComm = CommController.CommType.NONE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void usbAttached(UsbDevice usbDevice) {
        setUsbDevice(usbDevice);
    }

    public void usbAttached(UsbAccessory usbAccessory) {
        setUsbAccessory(usbAccessory);
    }

    /**
     * Only a USB link is ended; a Bluetooth link is left open.
     */
    public void usbDetached() {
        if ((mCurrComm == CommController.CommType.USB_HOST) || (mCurrComm == CommController.CommType.USB_ACCESSORY)) {
            endConnection();
        }
    }

    public void setUsbDevice(final UsbDevice usbDevice) {
        mUsbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public void setBluetoothDevice(final BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public  BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setUsbAccessory(UsbAccessory usbAccessory) {
        mUsbAccessory = usbAccessory;
    }

    public UsbAccessory getUsbAccessory() {
        return mUsbAccessory;
    }

    public void sendData(CommData data) {
        // Each send uses its own thread, so successive sends are not ordered against each other.
        new SenderThread(data).start();
    }

    public void startConnection(final CommController.CommType comm) {

        // For NONE no case matches and mCommHandler keeps its previous driver.
        switch (comm) {
            case BLUETOOTH:
                mCommHandler = new BluetoothController(mBluetoothDevice);
                break;
            case USB_HOST:
                mCommHandler = new UsbHostController(mUsbManager, mUsbDevice);
                break;
            case USB_ACCESSORY:
                mCommHandler = new UsbAccessoryController(mUsbManager, mUsbAccessory);
                break;
            case DUMMY:
                mCommHandler = new DummyController();
                break;
        }

        mCurrComm = comm;

        LogTracker.add("Start Connection: " + comm.name());

        mIsConnecting = true;

        // Opening runs on the ConnectThread, and the listener callbacks that follow come from that
        // thread.
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCommHandler.open();
                    mIsConnecting = false;
                    mCommListener.onConnect(mCurrComm);
                    mReceiverThread = new ReceiverThread();
                    mReceiverThread.start();
                    LogTracker.add("Device Connected");
                } catch (IOException e) {
                    LogTracker.add("Comm Error: " + e.getMessage());
                    try {
                        mCommHandler.close();
                    } catch (IOException ec) {}

                    // Every failed attempt starts a fresh ReconnectThread, with no count or limit.
                    if (isAutoReconnect()) {
                        mReconnectThread = new ReconnectThread(mCurrComm);
                        mReconnectThread.start();
                    } else {
                        mIsConnecting = false;
                        mCommListener.onError(mCurrComm, CommController.CommError.CONNECT_FAIL);
                    }
                }
            }
        });
        th.setName("ConnectThread");
        th.start();
    }

    /**
     * Synchronized so a read-error call from ReceiverThread and an app call run one after the
     * other; the later one finds mCommHandler null and does nothing.
     */
    synchronized public void endConnection() {

        Log.d("CommLib","End connection");

        if (mCommHandler != null) {
            try {
                mCommHandler.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mCommListener.onDisconnect(mCurrComm);

            if (isAutoReconnect()) {

                mIsConnecting = true;
                // Built before mCurrComm is reset to NONE, so the retry uses the type just lost.
                mReconnectThread = new ReconnectThread(mCurrComm);
                mReconnectThread.start();
            }


            // Threads that read the field later see no driver and do no more I/O.
            mCommHandler = null;

            mCurrComm = CommController.CommType.NONE;

            if (mReceiverThread != null) {
                mReceiverThread.endThread();
                mReceiverThread = null;
            }

        }
    }

    synchronized public boolean isAutoReconnect() {
        return mAutoReconnect;
    }

    synchronized public void setAutoReconnect(boolean autoReconnect) {

        mAutoReconnect = autoReconnect;

        // The interrupt stops a retry that is still sleeping; one already past its sleep goes on
        // into startConnection.
        if ((!mAutoReconnect) && (mReconnectThread != null)) {
            mReconnectThread.interrupt();
        }
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    private class ReceiverThread extends Thread {

        private boolean mStop;

        public ReceiverThread() {
            super("ReceiverThread");
            mStop = false;
        }

        public void endThread() {
            synchronized (this) {
                mStop = true;
            }
        }

        public void run () {

             while (true) {

                synchronized (this) {
                    if (mStop == true) break;
                }

                byte[] data = new byte[512];

                try {

                    // The local copy keeps the driver fixed between the null check and the read
                    // even if endConnection clears the field.
                    CommDriverInterface handler = mCommHandler;
                    if (handler != null) {

                        // A zero count means no data and nothing is forwarded; otherwise the bytes
                        // are copied into a CommData sized to the count.
                        int n = handler.read(data, 100);

                        if (n !=  0) {
                            mCommListener.onDataReceived(new CommData(data, n));
                        }

                        sleep(10);
                    }

                } catch (IOException e) {

                    Log.d("CommLib", "I/O exception while reading.");
                    // Closing here may start a reconnect when auto-reconnect is on.
                    endConnection();
                    return;

                } catch (InterruptedException e) {
                    // An interrupt only logs; the loop stops only through endThread.
                    Log.d("CommLib", "Thread sleep interrupted.");
                }
             }
        }
    }

    private class ReconnectThread extends Thread {

        private CommController.CommType commType;

        public ReconnectThread(CommController.CommType type) {
            super("ReconnectThread");
            commType = type;
        }

        public void run() {
            try {
                // Fixed one-second delay before each retry.
                sleep(1000);
                Log.d("CommLib","retry reconnect");
                startConnection(commType);
            } catch (InterruptedException e) {
                Log.d("CommLib","interruped thread sleep");
            }
        }

    }

    private class SenderThread extends Thread {

        private CommData mCommData;

        public SenderThread(CommData data) {
            super("SenderThread");
            mCommData = data;
        }

        public void run() {
            try {
                // With no driver the data is dropped without notice, and the count returned by
                // write is ignored.
                CommDriverInterface handler = mCommHandler;
                if (handler != null) {
                    handler.write(mCommData.get(), 100);
                }

            } catch (IOException e) {
                Log.d("CommLib", "I/O exception while writing.");
            }
        }

    }

}
