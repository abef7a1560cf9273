/*
 * Carries a four-byte address and a 16-bit port as a packet of type 0x0E. Construct it with values
 * and getPayload serialises them big-endian, or call decode on a received message, which runs the
 * parent decode first and then reads both fields from the parent's payload.
 */
package app.protocol.message2;

import app.gps.error.GpsException;
import app.gps.model.ByteUtils;
import app.protocol.Packet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IpPortMessage extends Packet {

    private byte[] ipAddress;
    private short port;

    public IpPortMessage(byte[] ip, int port) {
        super((byte) 0x0E);
        this.ipAddress = ip;
        // Only the low 16 bits are kept: 65535 becomes -1, which is still sent as bytes FF FF.
        this.port = (short) port;
    }

    @Override
    public void decode(byte[] message) throws GpsException {
        super.decode(message);
        try {
            ByteBuffer buf = ByteBuffer.wrap(super.getPayload()).order(ByteOrder.BIG_ENDIAN);
            // Needs at least six payload bytes; a shorter buffer underflows, and that surfaces as
            // GpsException.
            buf.get(ipAddress = new byte[4]);
            port = buf.getShort();
        } catch (Exception e) {
            throw new GpsException("failed to decode application message");
        }
    }

    @Override
    protected byte[] getPayload() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            out.write(ipAddress);
            out.writeShort(port);

        } catch (IOException e) {
            System.out.println("error on convert to byte array");
        }

        return byteStream.toByteArray();
    }


    @Override
    public String toString() {
        return "SEQ: " + this.getSequence() + " MTP: 0x" + Integer.toHexString(getType()) + " IP: " + ByteUtils.toHexSpaced(ipAddress) + " PORT: " + port;
    }
}
