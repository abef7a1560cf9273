/*
 * Byte-link contract that CommController drives: connect, timed read and write, close, and a
 * connection check.
 */
package app.comm;

import java.io.IOException;

public interface Transport {
    int read(byte[] data, int timeout) throws IOException;
    void connect() throws IOException;
    int write(byte[] buffer, int timeout) throws IOException;
    void close() throws IOException;
    boolean isConnected();
    }
