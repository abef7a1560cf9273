/*
 * Transport over a Bluetooth RFCOMM socket to one device. The constructor only creates the socket
 * and fetches its streams; connect opens the link. After that, read and write go straight to the
 * socket's streams, and close shuts the socket.
 */
package app.comm.bluetooth;

import app.comm.Transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * If socket creation fails, the socket and streams stay null. Then connect and write throw, and
 * read returns 0.
 */
public class BluetoothTransport implements Transport
{
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public BluetoothTransport(BluetoothDevice bluetoothDevice)
    {
        Log.d("CommLib", "BluetoothController constructor");
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        BluetoothSocket tmpSocket = null;

        try {
            // Only creates the socket for the fixed service UUID defined below; the link itself is
            // opened later by connect.
            tmpSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e)
        {
            socket = null;
            inputStream = tmpIn;
            outputStream = tmpOut;
            return;
        }

        try {
            // A failure here keeps the socket but leaves any stream not yet fetched as null. In
            // that case connect refuses when the output stream is null, and read returns 0 when
            // the input stream is null.
            tmpIn = tmpSocket.getInputStream();
            tmpOut = tmpSocket.getOutputStream();
        }catch(IOException e){}

        socket = tmpSocket;
        inputStream = tmpIn;
        outputStream = tmpOut;
    }


    @Override
    public int read(byte[] data, int timeout) throws IOException {
        int length = 0;
        if(inputStream != null && socket != null)
        {
            length = inputStream.read(data);
        }
        return length;
    }

    @Override
    public void connect() throws IOException {
        // Discovery is cancelled whenever an adapter exists, even a disabled one, before the
        // enabled check.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null)
            adapter.cancelDiscovery();

        if(adapter == null || !adapter.isEnabled())
            throw new IOException("BluetoothAdapter disable");

        Log.d("CommLib", "BluetoothAdapter enable");
        // A missing output stream is refused like a missing socket, because writes could never
        // succeed on such a link.
        if(socket == null || outputStream == null)
            throw new IOException("BluetoothSocket NULL");
        socket.connect();
    }

    @Override
    public int write(byte[] buffer, int timeout) throws IOException {
        if(socket == null)
            throw new IOException("BluetoothSocket NULL");
        if(outputStream == null)
            throw new IOException("OutputStream NULL");

        // Ignores timeout and reports the whole buffer as written once the stream accepts it.
        outputStream.write(buffer);
        return buffer.length;
    }

    @Override
    public void close() throws IOException {
        if(socket != null)
            socket.close();
    }

    @Override
    public boolean isConnected() {
        // False before connect, after creation failed, or once the socket reports it is not
        // connected.
        return (socket != null && socket.isConnected());
    }

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
