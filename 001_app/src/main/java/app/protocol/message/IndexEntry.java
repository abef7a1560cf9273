/*
 * Pairs a 16-bit index with the bytes of one entry, keeping the array reference as given.
 */
package app.protocol.message;

public class IndexEntry {
	
	private short index;
	private byte[] data;
	
	public IndexEntry(short index, byte[] data) {
		this.index = index;
		this.data = data;
	}
	
	public short getIndex() {
		return index;
	}
	
	public byte[] getData() {
		return data;
	}

}
