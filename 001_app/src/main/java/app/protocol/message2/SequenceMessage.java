/*
 * Packet of type 0x0F carrying one 16-bit block number. getPayload writes it big-endian, and
 * decode reads it back from the first two payload bytes after the parent decode has run.
 */
package app.protocol.message2;

import app.gps.error.GpsException;
import app.protocol.Packet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SequenceMessage extends Packet {

    private short block;

    public SequenceMessage(int block) {
        super((byte) 0x0F);
        // Truncates to 16 bits: 70000 is stored as 4464.
        this.block = (short) block;
    }

    @Override
    public void decode(byte[] message) throws GpsException {
        super.decode(message);
        try {
            ByteBuffer buf = ByteBuffer.wrap(super.getPayload()).order(ByteOrder.BIG_ENDIAN);
            // Extra bytes are ignored; fewer than two cause an underflow that is reported as
            // GpsException.
            block = buf.getShort();
        } catch (Exception e) {
            throw new GpsException("failed to decode application message");
        }
    }

    @Override
    protected byte[] getPayload() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            out.writeShort(block);

        } catch (IOException e) {
            // Only reports the error; the bytes written so far are still returned.
            System.out.println("error on convert to byte array");
        }

        return byteStream.toByteArray();
    }


    @Override
    public String toString() {
        return "SEQ: " + this.getSequence() + " MTP: 0x" + Integer.toHexString(getType()) + " BLOCK: " + block;
    }
}
