/*
 * Wraps an inner message for packet type 0x21: a one-byte inner type, a 16-bit length and that
 * many data bytes. decode fills the three fields from Packet's payload; getPayload writes them
 * back, taking the length from dataLength rather than from data, so the two must agree.
 */
package app.protocol.message;

import app.gps.error.GpsException;
import app.gps.model.ByteUtils;
import app.protocol.Packet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EncapsulatedMessage extends Packet {
	
	private byte messageType;
	private short dataLength;
	private byte[] data;
	
	public EncapsulatedMessage() {
		super((byte)0x21);
	}
	
	@Override
	public void decode(byte[] message) throws GpsException {
		super.decode(message);
		
		try {
			ByteBuffer bytes = ByteBuffer
					.wrap(super.getPayload())
					.order(ByteOrder.BIG_ENDIAN);
			
			messageType = bytes.get();
			dataLength = bytes.getShort();
			// The length is a signed short, so a value above 0x7FFF is negative and this
			// allocation throws; too few remaining bytes fail at bytes.get. Both end as
			// GpsException.
			data =  new byte[dataLength];
			bytes.get(data);
		}
		catch(Exception e) {
			throw new GpsException("failed to decode application message type encapsulated");
		}
	}
	
	@Override
	protected byte[] getPayload() {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        
        try {
			daos.write(messageType);
			daos.writeShort(dataLength);
			daos.write(data);
		}
        catch (IOException e) {
			System.out.println("error on convert to byte array");
		}
        
        return baos.toByteArray();
	}
	
	@Override
	public String toString() {
		return ("SEQ: "+getSequence()+" MTP: 0x"+Integer.toHexString(getType()) +
				" PCT: 0x"+Integer.toHexString(messageType) +
				" SEM: "+dataLength +" ECM: "+ ByteUtils.toHexSpaced(data));
	}

}
