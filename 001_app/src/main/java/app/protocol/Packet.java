package app.protocol;

import app.gps.error.GpsException;
import app.gps.model.Crc16;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One message of the dongle: sequence (4 bytes), type (1 byte), payload, then the CRC-16 of every
 * byte before it (2 bytes), all big-endian.
 */
public class Packet {
	
	private int sequence;
	private byte type;
	private byte[] payload = new byte[0];
	
	public Packet(byte type) {
		this.type = type;
	}
	
	public byte getType() {
		return type;
	}
	
	public int getSequence() {
		return sequence;
	}
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	/**
	 * Keeps sequence, type and payload of a packet whose length and CRC are right.
	 */
	public void decode(byte[] message) throws GpsException {
		if (message.length < 7)
			throw new GpsException("failed to decode. Message too short.");
		
		int crcStart = message.length - 2;
		ByteBuffer bytes = ByteBuffer.wrap(message).order(ByteOrder.BIG_ENDIAN);
		
		if (bytes.getShort(crcStart) != Crc16.compute(Arrays.copyOf(message, crcStart)))
			throw new GpsException("failed to decode. Invalid CRC.");
		
		sequence = bytes.getInt();
		type = bytes.get();
		payload = Arrays.copyOfRange(message, 5, crcStart);
	}
	
	/**
	 * The payload last decoded. Subclasses override it with their own fields' encoding.
	 */
	protected byte[] getPayload() {
		return payload;
	}
	
	public byte[] encode() {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        
        try {
			daos.writeInt(sequence);
			daos.write(type);
			daos.write(getPayload());
			daos.writeShort(Crc16.compute(baos.toByteArray()));
		}
        catch (IOException e) {
			System.out.println("error on convert to byte array");
		}
        
        return baos.toByteArray();
	}
}
