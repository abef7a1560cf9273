/*
 * Handles packet type 0x26 with the same six-byte big-endian layout: a command id and two 16-bit
 * parameters. decode reads them after Packet decodes the frame, and getPayload writes them back in
 * the same order.
 */
package app.protocol.message;

import app.gps.error.GpsException;
import app.protocol.Packet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandMessage extends Packet {
	
	private short commandId;
	private short param1;
	private short param2;
	
	public CommandMessage() {
		super((byte)0x26);
		commandId = 0;
		// Both parameters default to 0xFFFF, which is -1 as a short; after construction only
		// decode changes the three fields.
		param1 = (short)0xFFFF;
		param2 = (short)0xFFFF;
	}
	
	@Override
	public void decode(byte[] message) throws GpsException {
		super.decode(message);
		
		try {
			// Reads Packet's own payload rather than the override below; fewer than six bytes
			// throw BufferUnderflowException, rethrown as GpsException without the cause.
			ByteBuffer bytes = ByteBuffer
					.wrap(super.getPayload())
					.order(ByteOrder.BIG_ENDIAN);
						
			commandId = bytes.getShort();
			param1 = bytes.getShort();
			param2 = bytes.getShort();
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
			daos.writeShort(commandId);
			daos.writeShort(param1);
	        daos.writeShort(param2);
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
				" ID: 0x"+Integer.toHexString(commandId) +
				" PRM1: 0x"+Integer.toHexString(param1) +
				" PRM2: 0x"+Integer.toHexString(param2));
	}
}
