/*
 * Carries an index plus a list of fixed-size entries for packet type 0x0d, each a 16-bit entry
 * index followed by entryLength bytes. decode reads index, entry length and count from Packet's
 * payload, then builds a fresh list of count entries. getPayload writes the same header and
 * entries back, counting the list it holds. getEntries exposes the live list, so entries added
 * there are encoded.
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

public class IndexedEntriesMessage extends Packet {
	
	private short index;
	private short entryLength;
	private short count;
	private List<IndexEntry> entries;
	
	public IndexedEntriesMessage() {
		super((byte)0x0d);
		entries = new ArrayList<IndexEntry>();
	}
	
	@Override
	public void decode(byte[] message) throws GpsException {
		super.decode(message);
		
		try {
			ByteBuffer bytes = ByteBuffer.wrap(super.getPayload())
					.order(ByteOrder.BIG_ENDIAN);
			
			index = bytes.getShort();
			entryLength = bytes.getShort();
			// count is signed: 0xFFFF reads as -1, the loop runs zero times, and the size check
			// below throws.
			count = bytes.getShort();
			entries = new ArrayList<IndexEntry>();
			
			for (int i=0; i<count; i++) {
				short entryIndex = bytes.getShort();
				// A negative entryLength makes this allocation throw; every failure in the try,
				// including the size check's own GpsException, is replaced by the generic message.
				byte[] data = new byte[entryLength];
				bytes.get(data);
				entries.add(new IndexEntry(entryIndex, data));
			}
			
			if (count != entries.size())
				throw new GpsException("failed to decode. Number of sub-index is incoherent.");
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
			daos.writeShort(index);
			// Entries added through getEntries give the length; every entry's data must be that
			// long, or the output will not decode back.
			daos.writeShort(entries.isEmpty() ? entryLength : entries.get(0).getData().length);
			daos.writeShort(entries.size());
			for (IndexEntry entry : entries) {
				daos.writeShort(entry.getIndex());
				daos.write(entry.getData());
			}
		}
        catch (IOException e) {
			System.out.println("error on convert to byte array");
		}
        
        return baos.toByteArray();
	}
	
	public short getIndex() {
		return index;
	}
	
	public List<IndexEntry> getEntries() {
		return entries;
	}
	
	public int getEntryCount() {
		return entries.size();
	}
	
	@Override
	public String toString() {
		return ("SEQ: "+getSequence() +
				" MTP: 0x"+Integer.toHexString(getType()) +
				" PMI: 0x"+Integer.toHexString(index) +
				" NSI: 0x"+Integer.toHexString(entries.size()));
	}
}
