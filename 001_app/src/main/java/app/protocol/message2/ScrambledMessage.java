/*
 * Packet of type 0x12 whose received payload holds a 16-bit counter, a 32-bit address and a 32-bit
 * value, each XOR-masked, followed by a 16-byte trailer. Decoding unmasks those fields with a key
 * byte read from payload index 10. Encoding writes the raw bytes given to setPayload, padding an
 * 11-byte payload up to 26 bytes.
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

public class ScrambledMessage extends Packet {

    private short counter;
    private int address;
    private int value;
    private byte[] rawPayload;
    /**
     * Filled from payload bytes 10 to 25 on decode, so its first byte is the mask key.
     */
    private byte[] trailer = new byte[16];

    public ScrambledMessage() {
        super((byte) 0x12);
    }

    private byte[] buildPadding() {
        final byte[] padding = new byte[15];
        for (byte i = 0; i < 15; i++) {
            // Padding runs 0x99, 0x98, 0x9B and so on, each index XORed with 0x99.
            padding[i] = (byte) (i ^ 0x99);
        }
        return padding;
    }

    @Override
    public void decode(byte[] message) throws GpsException {
        super.decode(message);
        try {
            ByteBuffer buf = ByteBuffer.wrap(super.getPayload()).order(ByteOrder.BIG_ENDIAN);
            // Absolute read: the buffer position stays at 0, so the fields below still start at
            // the first byte.
            byte xorKey = buf.get(10);
            ByteCipher cipher = new XorCipher(xorKey);

            byte[] counterBytes = new byte[2];
            buf.get(counterBytes);
            counter = ByteUtils.toShort(cipher.transform(counterBytes));

            byte[] addressBytes = new byte[4];
            buf.get(addressBytes);
            address = ByteUtils.toInt(cipher.transform(addressBytes));

            byte[] valueBytes = new byte[4];
            buf.get(valueBytes);
            value = ByteUtils.toInt(cipher.transform(valueBytes));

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
            if (this.rawPayload.length == 11) {
                out.write(buildPadding());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
