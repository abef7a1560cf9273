/*
 * Sends packet type 0 whose payload is the single sub-type byte set by setSubType; decode is
 * inherited from Packet, which cannot reach subType.
 */
package app.protocol.message;

import app.protocol.Packet;

public class SubTypeMessage extends Packet {
	
	private byte subType;
	
	public SubTypeMessage() {
		super((byte)0);
	}
	
	// setter
	public void setSubType(byte subType) {
		this.subType = subType;
	}
	
	@Override
	protected byte[] getPayload() {
		return new byte[] {
			subType
		};
	}
	
	@Override
	public String toString() {
		return ("SEQ: "+getSequence()+" MTP: 0x"+Integer.toHexString(getType())+" MST: 0x"+Integer.toHexString(subType));
	}
}
