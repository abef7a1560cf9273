/*
 * Packet of type 0x11 whose received payload holds XOR-masked source and destination addresses of
 * four bytes each and a two-byte sequence number, then a 16-byte trailer. The mask key is payload
 * byte 10, which is also the trailer's first byte. Outgoing data is whatever setPayload supplied,
 * with an 11-byte payload padded to 26 bytes.
 */
package app.protocol.message2;

import app.gps.error.GpsException;
import app.gps.model.ByteUtils;
import app.protocol.crypto.ByteCipher;
import app.protocol.crypto.XorCipher;
import app.protocol.Packet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SecureBlockMessage extends Packet {

    private int sourceAddress;
    private int destAddress;
    private short sequenceNumber;
    private byte[] rawPayload;
    private byte[] trailer = new byte[16];

    public SecureBlockMessage() {
        super((byte) 0x11);
    }

    private byte[] buildPadding() {
        final byte[] padding = new byte[15];
        for (byte i = 0; i < 15; i++) {
            // Yields 0x55, 0x54, 0x57 and so on; these 15 bytes bring an 11-byte payload to 26.
            padding[i] = (byte) (i ^ 0x55);
        }
        return padding;
    }

    @Override
    public void decode(byte[] message) throws GpsException {
        super.decode(message);
        try {
            ByteBuffer buf = ByteBuffer.wrap(super.getPayload()).order(ByteOrder.BIG_ENDIAN);
            // Absolute get leaves the position at 0 for the sequential reads below.
            byte xorKey = buf.get(10);
            ByteCipher cipher = new XorCipher(xorKey);

            byte[] sourceBytes = new byte[4];
            buf.get(sourceBytes);
            sourceAddress = ByteUtils.toInt(cipher.transform(sourceBytes));

            byte[] destBytes = new byte[4];
            buf.get(destBytes);
            destAddress = ByteUtils.toInt(cipher.transform(destBytes));

            byte[] sequenceBytes = new byte[2];
            buf.get(sequenceBytes);
            sequenceNumber = ByteUtils.toShort(cipher.transform(sequenceBytes));

            // A payload shorter than 26 bytes underflows here or earlier and is reported as
            // GpsException.
            buf.get(trailer);
        } catch (Exception e) {
            throw new GpsException("failed to decode application message");
        }
    }

    public void setPayload(byte[] payload) {
        this.rawPayload = payload;
    }

    @Override
    protected byte[] getPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(rawPayload);
            // Payloads of any other length go out unpadded.
            if (rawPayload.length == 11) {
                out.write(buildPadding());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

}
