/*
 * Holds a counted list of tagged records for packet type 0x1f. decode reads a one-byte count from
 * Packet's payload, then for each record a 16-bit tag, a 16-bit length and that many bytes,
 * building RecordEntry objects into a new list. getPayload writes the count and each record's own
 * encode output. toString prints one line per record.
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
import java.util.ArrayList;
import java.util.List;

public class RecordListMessage extends Packet {
	
	/**
	 * Read as unsigned, so up to 255 records decode.
	 */
	private byte count = 0;
	/**
	 * Each decode starts a new list.
	 */
	private List<RecordEntry> records = new ArrayList<RecordEntry>();
	
	public RecordListMessage() {
		super((byte)0x1f);
	}
	
	@Override
	public void decode(byte[] message) throws GpsException {
		super.decode(message);
		
		try {
			ByteBuffer bytes = ByteBuffer
					.wrap(super.getPayload())
					.order(ByteOrder.BIG_ENDIAN);
			
			count = bytes.get();
			records = new ArrayList<RecordEntry>();
			
			for (int i=0; i<(count & 0xFF); i++) {
				
				short tag = bytes.getShort();
				short length = bytes.getShort();
				// A length of 0x8000 or more reads negative and makes this allocation throw; a
				// length longer than the bytes left throws at bytes.get. Both end as GpsException.
				byte[] data = new byte[length];
				
				for (short k=0; k<length; k++) {
					data[k] = bytes.get();
				}
					
				records.add(new RecordEntry(tag, length, data));
			}
		}
		catch(Exception e) {
			throw new GpsException("failed to decode application message");
		}

	}
	
	@Override
	protected byte[] getPayload() {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        
        try {
			// The records held are counted, so a list filled through getRecords encodes whole.
			daos.write(records.size());
			
			for (RecordEntry record: records) {
				daos.write(record.encode());
			}
		}
        catch (IOException e) {
			System.out.println("error on convert to byte array");
		}
        
        return baos.toByteArray();
	}
	
	public List<RecordEntry> getRecords() {
		return records;
	}
	
	@Override
	public String toString() {
		String text = "SEQ: "+getSequence()+" MTP: 0x"+Integer.toHexString(getType())+
				" NVR: "+records.size() +"\n";
		
		for (int i=0; i<records.size(); i++) {
			text =text + " VRI" + i+": "+"0x"+Integer.toHexString(records.get(i).getTag()) +
				" data size: " +Integer.toHexString(records.get(i).getLength())+
				" data: "+ByteUtils.toHexSpaced(records.get(i).getValue())+"\n";
		}
		
		return text;
	}
}
