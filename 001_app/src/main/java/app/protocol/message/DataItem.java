/*
 * Holds one tagged value and serializes it as tag, index, then the raw value bytes; getLongValue
 * reads the value back as an unsigned number.
 */
package app.protocol.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataItem {
	
	protected short tag;
	protected int index;
	protected byte[] value;
	
	public DataItem(short tag) {
		this.tag = tag;
	}
	
	public short getTag() {
		return this.tag;
	}
	
	public byte getLength() {
		// The cast keeps the low 8 bits, so a 200-byte value reports -56.
		return (byte)this.value.length;
	}
	
	public byte[] getValue() {
		return this.value;
	}
	
	// reads the value as an unsigned big-endian number; unsupported lengths give 0
	public long getLongValue() {
	    ByteBuffer bytes = ByteBuffer.wrap(value)
					.order(ByteOrder.BIG_ENDIAN);
	    
		long val = 0;
		long mask = 0xFFFFFFFFFFFFFFFFL;
		
		switch(value.length) {
			case 1 : val = bytes.get(); mask = 0xFF; break;
			// Example: bytes FF 01 give short -255, sign-extended to long; the mask leaves 0xFF01
			// = 65281. An 8-byte value keeps the all-ones mask and can come out negative.
			case 2 : val = bytes.getShort(); mask =0xFFFF; break;
			case 4 : val = bytes.getInt(); mask = 0xFFFFFFFFL; break;
			case 8 : val = bytes.getLong(); break;
		}
		
		return val & mask;
	}
	
	protected byte[] encode() {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        
        try {
			daos.writeShort(tag);
			daos.writeShort(index);
			if (value != null)
				daos.write(value);
		}
        catch (IOException e) {
			e.printStackTrace();
		}
        
        return baos.toByteArray();
	}
}
