package app.protocol.message;

/**
 * One record of a RecordListMessage. The length sits where DataItem encodes its index, so encode()
 * gives tag, length, then value.
 */
public class RecordEntry extends DataItem {
	
	public RecordEntry(short tag, short length, byte[] value) {
		super(tag);
		this.index = length;
		this.value = value;
	}
}
