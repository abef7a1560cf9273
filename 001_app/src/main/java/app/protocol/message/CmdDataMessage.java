/*
 * Handles packet type 6, whose payload is three big-endian 16-bit fields: a command type and two
 * data words. decode lets Packet parse the frame first, then reads the fields in order; getPayload
 * writes them back in the same order, so a six-byte payload round-trips.
 */
package app.protocol.message;

import app.gps.error.GpsException;
import app.protocol.Packet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Message carrying a command type and two data words.
 *
 * Message Type 6
 */
public class CmdDataMessage extends Packet {

	private short commandType;
	private short data1;
	private short data2;

	public CmdDataMessage() {
		super((byte) 6);
		commandType = 0;
		// 0xFFFF cast to short is -1, which both data words keep until setData or decode replaces
		// them.
		data1 = (short) 0xFFFF;
		data2 = (short) 0xFFFF;
	}

	/**
	 * Each int keeps only its low 16 bits, so 0x12345 is stored as 0x2345.
	 */
	public void setData(int data1, int data2) {
		this.data1 = (short) data1;
		this.data2 = (short) data2;
	}

	public void setCommandType(short commandType) {
		this.commandType = commandType;
	}

	@Override
	public void decode(byte[] message) throws GpsException {
		super.decode(message);

		try {
			// super.getPayload is Packet's version, not the override below; fewer than six bytes
			// make getShort throw, which surfaces as GpsException.
			ByteBuffer bytes = ByteBuffer.wrap(super.getPayload()).order(ByteOrder.BIG_ENDIAN);

			commandType = bytes.getShort();
			data1 = bytes.getShort();
			data2 = bytes.getShort();
		} catch (Exception e) {
			throw new GpsException("failed to decode application message");
		}
	}

	@Override
	protected byte[] getPayload() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(baos);

		try {
			daos.writeShort(commandType);
			daos.writeShort(data1);
			daos.writeShort(data2);
		} catch (IOException e) {
			System.out.println("error on convert to byte array");
		}

		return baos.toByteArray();
	}

	@Override
	public String toString() {
		// toHexString sign-extends the shorts, so a default data word of 0xFFFF prints as
		// ffffffff.
		return ("SEQ: " + getSequence() + " MTP: 0x" + Integer.toHexString(getType()) + " CMT: 0x"
				+ Integer.toHexString(commandType) + " CDT1: 0x" + Integer.toHexString(data1) + " CDT2: 0x"
				+ Integer.toHexString(data2));
	}
}
