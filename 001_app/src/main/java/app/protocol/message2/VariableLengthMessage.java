/*
 * Packet of type 0x10 with a length-prefixed body: a length byte, a masked address, a key byte,
 * dataLength masked data bytes and a masked two-byte checksum. The XOR key is payload byte 5, and
 * outgoing bytes are exactly what setRawPayload stored.
 */
package app.protocol.message2;

import app.gps.error.GpsException;
import app.gps.model.ByteUtils;
import app.protocol.crypto.ByteCipher;
import app.protocol.crypto.XorCipher;
import app.protocol.Packet;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VariableLengthMessage extends Packet {

    private byte dataLength;
    private int address;
    private byte[] data;
    private short checksum;
    private byte[] rawPayload;

    public VariableLengthMessage() {
        super((byte) 0x10);
    }

    @Override
    public void decode(byte[] message) throws GpsException {
        super.decode(message);
        try {
            ByteBuffer buf = ByteBuffer.wrap(super.getPayload()).order(ByteOrder.BIG_ENDIAN);
            byte xorKey = buf.get(5);
            ByteCipher cipher = new XorCipher(xorKey);

            dataLength = buf.get();
            byte[] addressBytes = new byte[4];
            buf.get(addressBytes);
            address = ByteUtils.toInt(cipher.transform(addressBytes));

            // The length byte is read unsigned, plus one slot for the key: 3 gives a 4-byte array
            // and 0x80 gives 129.
            this.data = new byte[(dataLength & 0xFF) + 1];
            // data[0] is the key byte itself, copied unmasked.
            this.data[0] = buf.get();
            byte[] maskedData = new byte[this.data.length - 1];
            buf.get(maskedData);
            System.arraycopy(cipher.transform(maskedData), 0, this.data, 1, maskedData.length);

            byte[] checksumBytes = new byte[2];
            buf.get(checksumBytes);
            // For example, dataLength 3 places the checksum at payload bytes 9 and 10.
            checksum = ByteUtils.toShort(cipher.transform(checksumBytes));

        } catch (Exception e) {
            throw new GpsException("failed to decode application message");
        }
    }

    public void setRawPayload(byte[] payload) {
        this.rawPayload = payload;
    }

    @Override
    protected byte[] getPayload() {
        // Null until setRawPayload is called.
        return this.rawPayload;
    }
}
