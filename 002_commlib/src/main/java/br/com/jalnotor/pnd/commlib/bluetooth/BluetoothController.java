/*
 * Connects to a Bluetooth device over an RFCOMM socket and serves it through the
 * CommDriverInterface contract. The constructor creates the socket and takes its streams once, and
 * the final fields keep them for the object's lifetime. open() stops discovery and connects that
 * socket. read() and write() then go straight to its streams and ignore the timeout argument.
 */
package br.com.jalnotor.pnd.commlib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import br.com.jalnotor.pnd.commlib.CommDriverInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothController implements CommDriverInterface {

    /**
     * Service record UUID that the RFCOMM socket is created for, passed to
     * createRfcommSocketToServiceRecord.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothSocket mBtSocket;
    private final OutputStream    mOutStream;
    private final InputStream     mInStream;


    public BluetoothController(BluetoothDevice btDevice) {
        Log.d("CommLib", "BluetoothController constructor");
        // If creating the socket or getting its streams throws, the exception is dropped and the
        // fields stay null; open() then fails.
        BluetoothSocket tmpBtSocket = null;
        InputStream tmpInStream = null;
        OutputStream tmpOutStream = null;
        try {
            tmpBtSocket = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
            tmpInStream = tmpBtSocket.getInputStream();
            tmpOutStream = tmpBtSocket.getOutputStream();
        }
        catch (IOException e){
        }

        mBtSocket = tmpBtSocket;
        mInStream = tmpInStream;
        mOutStream = tmpOutStream;
    }

    @Override
    public void open() throws IOException
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null){
            // Discovery is cancelled before connecting because an active scan slows down or
            // disturbs the RFCOMM connection.
            btAdapter.cancelDiscovery();
        }

        if(btAdapter != null && btAdapter.isEnabled()) {
            Log.d("CommLib", "BluetoothAdapter enable");

            // Only the socket and the output stream are checked here; a null input stream is
            // handled later, when read() returns 0.
            if (mBtSocket == null || mOutStream == null) {
                throw new IOException("BluetoothSocket NULL");
            }
            // Blocks until the connection is made, or throws IOException if it fails.
            mBtSocket.connect();
        }
        else{
            throw new IOException("BluetoothAdapter disable");
        }
    }

    @Override
    public void close() throws IOException
    {
        if (mBtSocket != null){
            mBtSocket.close();
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException
    {
        int read_bytes = 0;

        if ( (mInStream != null) && (mBtSocket != null) ) {
            // Blocks until at least one byte arrives and returns -1 at end of stream; it returns 0
            // only when the socket or stream is missing.
            read_bytes = mInStream.read(dest);
        }

        return read_bytes;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException
    {
        int write_bytes = 0;

        if (mBtSocket == null){
            throw new IOException("BluetoothSocket NULL");
        }

        if (mOutStream != null){
            mOutStream.write(src);
            // The whole array is reported as written, because OutputStream.write either writes
            // every byte or throws.
            write_bytes = src.length;
        }
        else {
            throw new IOException("OutputStream NULL");
        }

        return write_bytes;
    }

    @Override
    public boolean isConnected()
    {
        boolean isConnected = false;

        // Reflects the socket's own connection state, so it is false before open() and after
        // close().
        if ( (mBtSocket != null) && (mBtSocket.isConnected()) ) {
            isConnected = true;
        }

        return isConnected;
    }
}
