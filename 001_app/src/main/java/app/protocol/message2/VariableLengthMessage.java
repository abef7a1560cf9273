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
            byte[] data = new byte[4];
            buf.get(data);
            address = ByteUtils.toInt(cipher.transform(data));

            this.data = new byte[(dataLength & 0xFF) + 1];
            this.data[0] = buf.get();
            byte[] data1 = new byte[this.data.length - 1];
            buf.get(data1);
            System.arraycopy(cipher.transform(data1), 0, this.data, 1, data1.length);

            byte[] data2 = new byte[2];
            buf.get(data2);
            checksum = ByteUtils.toShort(cipher.transform(data2));

        } catch (Exception e) {
            throw new GpsException("failed to decode application message");
        }
    }

    public void setRawPayload(byte[] payload) {
        this.rawPayload = payload;
    }

    @Override
    protected byte[] getPayload() {
        return this.rawPayload;
    }
}
