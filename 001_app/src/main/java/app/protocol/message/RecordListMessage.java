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
	 * A signed byte, so counts of 128 or more read as negative and decode no records.
	 */
	private byte count = 0;
	/**
	 * Only initialised here. A second decode appends to the records already held.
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
			
			for (byte i=0; i<count; i++) {
				
				short index = bytes.getShort();
				// A negative length makes the array allocation throw, reported as GpsException.
				short length = bytes.getShort();
				byte[] data = new byte[length];
				
				// The byte-by-byte read throws on a short payload before any partial record is
				// added.
				for (short k=0; k<length; k++) {
					data[k] = bytes.get();
				}
					
				RecordEntry record = new RecordEntry(index, length, data);
				records.add(record);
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
			// The stored count is written, not records.size(). The two must agree for the output
			// to decode back.
			daos.write(count);
			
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
				" NVR: "+(int)count +"\n";
		
		for (int i=0; i<count; i++) {
			text =text + " VRI" + i+": "+"0x"+Integer.toHexString(records.get(i).getTag()) +
				" data size: " +Integer.toHexString(records.get(i).getLength())+
				" data: "+ByteUtils.toHexSpaced(records.get(i).getValue())+"\n";
		}
		
		return text;
	}
}
