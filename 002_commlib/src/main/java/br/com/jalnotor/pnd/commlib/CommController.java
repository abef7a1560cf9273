/*
 * Keeps one communication link at a time to a device over Bluetooth, USB host, USB accessory or a
 * dummy driver, and reports its events to a CommControllerListener. The caller stores the target
 * device through the setters. startConnection then builds the matching driver and opens it on a
 * ConnectThread. Success starts a ReceiverThread that polls the driver and forwards each non-empty
 * read. Failure either reports an error or, with auto-reconnect on, schedules a ReconnectThread
 * that waits mRetyPeriod and calls startConnection again. endConnection closes the driver, reports
 * the disconnect and can schedule the same retry, while writes run on a fresh SenderThread per
 * call.
 */
package br.com.jalnotor.pnd.commlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import br.com.jalnotor.pnd.commlib.bluetooth.BluetoothController;
import br.com.jalnotor.pnd.commlib.dummy.DummyController;
import br.com.jalnotor.pnd.commlib.log.LogTracker;
import br.com.jalnotor.pnd.commlib.usb.UsbAccessoryController;
import br.com.jalnotor.pnd.commlib.usb.UsbHostController;

import java.io.IOException;

/**
 * CommController
 *
 * Class that manage USB and Bluetooth devices connection and disconnection
 */
public class CommController {

    public enum CommType {BLUETOOTH, USB_HOST, USB_ACCESSORY, DUMMY, NONE};
    public enum CommError {CONNECT_FAIL, FORCED_DISCONNECTION, CONNECTION_TIME_OUT};

    private boolean mBlueToothParing;

    private CommControllerListener mCommListener;

    private Context mContext;

    private CommType mCurrComm;

    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private BluetoothDevice mBluetoothDevice;
    private UsbAccessory mUsbAccessory;

    private CommDriverInterface mCommHandler;
    private ReceiverThread mReceiverThread;
    private ReconnectThread mReconnectThread;

    /**
     * Milliseconds a ReconnectThread sleeps before retrying; it is read at each retry, so a change
     * applies to the next one.
     */
    private int mRetyPeriod;
    /**
     * -1 means retry without limit; any other value is the number of retries allowed before
     * CONNECTION_TIME_OUT is reported.
     */
    private int mMaxRetries;
    /**
     * Retries made in the current sequence; ReconnectThread only increases it when mMaxRetries is
     * not -1.
     */
    private int mRetryCount;

    private boolean mAutoReconnect;
    /**
     * True from startConnection until a connect succeeds or a failure is finally reported, and it
     * stays true while retries are pending.
     */
    private boolean mIsConnecting;

    public CommController(Context context, CommControllerListener listener) {

        mCommHandler = null;
        mCurrComm = CommType.NONE;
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
        mBlueToothParing = false;

        mContext = context;
        mCommListener = listener;
        mRetyPeriod = 5000;
        mMaxRetries = -1;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mRetryCount = 0;
        Log.d("CommLib","CommController constructor");
    }

    public void usbAttached(UsbDevice usbDevice) {
        setUsbDevice(usbDevice);
    }

    public void usbAttached(UsbAccessory usbAccessory) {
        setUsbAccessory(usbAccessory);
    }

    /**
     * Only a USB link is ended here, so a Bluetooth link survives a USB detach.
     */
    public void usbDetached() {
        if ((mCurrComm == CommType.USB_HOST) || (mCurrComm == CommType.USB_ACCESSORY)) {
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

    /**
     * Each call writes on its own thread, so two quick sends are not ordered against each other;
     * null data is dropped.
     */
    public void sendData(CommData data) {
        if (data != null) {
            new SenderThread(data).start();
        }
    }

    public void startConnection(final CommType comm) {

        Log.d("CommLib","CommController Start Connection");

        // The driver is built from the device last stored by the matching setter; for NONE no case
        // matches, so mCommHandler keeps whatever driver it held before.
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

        if (mCommHandler != null) {
            final Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCommHandler.open();
                        mIsConnecting = false;
                        // The listener is called on the ConnectThread, not on the caller's thread,
                        // and the receiver starts only after onConnect returns.
                        mCommListener.onConnect(mCurrComm);
                        mReceiverThread = new ReceiverThread();
                        mReceiverThread.start();
                        LogTracker.add("Device Connected");
                        // A successful connect resets the counter so a later failure gets the full
                        // retry budget.
                        mRetryCount = 0;
                    } catch (IOException e) {
                        LogTracker.add("Comm Error: " + e.getMessage());
                        try {
                            // endConnection may have cleared mCommHandler meanwhile.
                            if (mCommHandler != null) {
                                mCommHandler.close();
                            }
                        } catch (IOException ec) {}

                        if (isAutoReconnect()) {
                            // With mMaxRetries 3, the first failure starts a retry, and
                            // ReconnectThread raises the count to 1, 2 and 3 before each attempt.
                            // When the third retry fails, 3 >= 3 reports CONNECTION_TIME_OUT and
                            // resets the count. With 0, the first failure reports the timeout
                            // without any retry.
                            if ((mRetryCount >= mMaxRetries) && (mMaxRetries != -1)) {
                                mIsConnecting = false;
                                mRetryCount = 0;
                                mCommListener.onError(mCurrComm, CommError.CONNECTION_TIME_OUT);
                            } else {
                                // A live ReconnectThread means a retry is already pending, so none
                                // is added; a finished thread left behind starts a new sequence
                                // with the count reset.
                                if (mReconnectThread != null) {
                                    if (!mReconnectThread.isAlive()) {
                                        mReconnectThread = new ReconnectThread(mCurrComm);
                                        mRetryCount = 0;
                                        mReconnectThread.start();
                                    }
                                } else {
                                    mReconnectThread = new ReconnectThread(mCurrComm);
                                    mReconnectThread.start();
                                }
                            }
                        } else {
                            mIsConnecting = false;
                            mCommListener.onError(mCurrComm, CommError.CONNECT_FAIL);
                        }
                    }
                }
            });
            th.setName("ConnectThread");
            th.start();
        }
    }

    /**
     * Asks the driver itself, and returns false when no driver exists.
     */
    public boolean isConnected() {
        if (mCommHandler == null)
            return false;
        else
            return mCommHandler.isConnected();
    }

    /**
     * Synchronized because the ReceiverThread calls it on a read error while the app or
     * usbDetached may call it too. The second call finds mCommHandler null and does nothing, so
     * onDisconnect fires once per driver.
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

            // The ReconnectThread is built before mCurrComm is reset to NONE below, so it retries
            // the type that was just lost.
            if (isAutoReconnect()) {

                mIsConnecting = true;

                if (mReconnectThread != null) {
                    if (!mReconnectThread.isAlive()) {
                        mReconnectThread = new ReconnectThread(mCurrComm);
                        mRetryCount = 0;
                        mReconnectThread.start();
                    }
                } else {
                    mReconnectThread = new ReconnectThread(mCurrComm);
                    mReconnectThread.start();
                }
            }

            // Receiver and sender threads read this field into a local each time, so clearing it
            // makes them skip further I/O.
            mCommHandler = null;

            mCurrComm = CommType.NONE;

            if (mReceiverThread != null) {
                // endThread only sets a flag; the receiver stops at its next loop check, after any
                // read in progress returns.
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

        // Turning auto-reconnect off cancels a pending retry by interrupting its sleep and reports
        // the link as disconnected. The cancelled retry is dropped, so a later link is not reported.
        if ((!mAutoReconnect) && (mReconnectThread != null)) {
            mReconnectThread.interrupt();
            mReconnectThread = null;
            mIsConnecting = false;
            mCommListener.onDisconnect(mCurrComm);
        }
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    synchronized public CommType getConnectionType() {
        return mCurrComm;
    }

    /**
     * Polls the driver until endThread is called or a read fails.
     */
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

                // A fresh 512-byte buffer each pass; CommData copies only the bytes actually read.
                byte[] data = new byte[512];

                try {

                    // The local copy keeps the driver fixed between the null check and the read
                    // even if endConnection clears the field.
                    CommDriverInterface handler = mCommHandler;
                    if (handler != null) {

                        // Reads up to 512 bytes with the driver's timeout of 100; a zero count
                        // means nothing arrived and nothing is reported.
                        int n = handler.read(data, 100);

                        if (n !=  0) {
                            mCommListener.onDataReceived(new CommData(data, n));
                        }

                        sleep(10);
                    }

                } catch (IOException e) {

                    Log.d("CommLib", "I/O exception while reading.");
                    // Ends the link, which may schedule a reconnect, and then leaves this thread.
                    endConnection();
                    return;

                } catch (InterruptedException e) {
                    // An interrupt only logs; the loop goes on until the stop flag is set.
                    Log.d("CommLib", "Thread sleep interrupted.");
                }
             }
        }
    }

    private class ReconnectThread extends Thread {

        private CommType commType;

        public ReconnectThread(CommType type) {
            super("ReconnectThread");
            commType = type;
        }

        public void run() {
            try {
                // Sleeps mRetyPeriod ms, 5000 by default; an interrupt from
                // setAutoReconnect(false) lands here and cancels the retry.
                sleep(mRetyPeriod);
                // No longer pending: a failure of this attempt schedules the next retry.
                mReconnectThread = null;
                // With no limit the counter never grows.
                if(mMaxRetries != -1)
                    mRetryCount++;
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
                // Local copy for the same reason as in ReceiverThread; with no driver the data is
                // dropped, and the count returned by write is ignored.
                CommDriverInterface handler = mCommHandler;
                if (handler != null && mCommData != null) {
                    handler.write(mCommData.get(), 100);
                }

            } catch (IOException e) {
                Log.d("CommLib", "I/O exception while writing.");
            }
        }

    }

    public boolean ismBlueToothParing() {
        return mBlueToothParing;
    }

    public void setmBlueToothParing(boolean mBlueToothParing) {
        this.mBlueToothParing = mBlueToothParing;
    }

    public int getRetyPeriod() {
        return mRetyPeriod;
    }

    public void setRetyPeriod(int mRetyPeriod) {
        this.mRetyPeriod = mRetyPeriod;
    }

    public int getMaxRetries() {
        return mMaxRetries;
    }

    /**
     * -1 for unlimited; 0 makes the first failure report CONNECTION_TIME_OUT.
     */
    public void setMaxRetries(int mMaxRetries) {
        this.mMaxRetries = mMaxRetries;
    }
}
