/*
 * Carries an index and a list of 16-bit values for packet type 0x0c. decode reads index and count
 * from Packet's payload, then count values into a fresh list. getPayload writes the index, the
 * list's size and each value, so values added with addShort are counted automatically. setIndex
 * and addShort prepare an outgoing message.
 */
package app.protocol.message;

import app.gps.error.GpsException;
import app.protocol.Packet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ShortListMessage extends Packet {
	
	private short index;
	private short count;
	private List<Short> shorts;
	
	public ShortListMessage() {
		super((byte)0x0c);
		shorts = new ArrayList<Short>();
	}
	
	// setter
	
	public void setIndex(short index) {
		this.index = index;
	}
	
	@Override
	public void decode(byte[] message) throws GpsException {
		super.decode(message);
		
		try {
			ByteBuffer bytes = ByteBuffer
					.wrap(super.getPayload())
					.order(ByteOrder.BIG_ENDIAN);
			
			index = bytes.getShort();
			// A count of 0x8000 or more reads negative, so the loop is skipped and the check below
			// throws; that GpsException is caught and replaced by the generic one.
			count = bytes.getShort();
			shorts = new ArrayList<Short>();
			
			for (int i=0; i<count; i++) {
				shorts.add(bytes.getShort());
			}
			
			if (count != shorts.size())
				throw new GpsException("failed to decode. Number of sub-index is incoherent.");
		}
		catch(Exception e) {
			throw new GpsException("failed to decode application message");
		}
	}
	
	public void addShort(short value) {
		shorts.add(value);
	}
	
	@Override
	protected byte[] getPayload() {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        
        try {
			daos.writeShort(index);
			daos.writeShort(shorts.size());
			for (Short value : shorts) {
				daos.writeShort(value);
			}
		}
        catch (IOException e) {
			System.out.println("error on convert to byte array");
		}
        
        return baos.toByteArray();
	}
	
	@Override
	public String toString() {
		return ("SEQ: "+getSequence() +
				" MTP: 0x"+Integer.toHexString(getType()) +
				" PMI: 0x"+Integer.toHexString(index) +
				" NSI: 0x"+Integer.toHexString(shorts.size()));
	}
}
