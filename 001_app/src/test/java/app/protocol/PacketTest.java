/*
 * Checks the Packet wire layout that every message shares: a 4-byte big-endian sequence, a type
 * byte, the payload and a CRC-16 over all bytes before it. Hand-built frames are decoded and must
 * re-encode byte for byte. Each message type must decode its own output back to the same text.
 * Corrupt, short and empty packets must raise GpsException.
 */
package app.protocol;

import static org.junit.Assert.*;

import app.gps.error.GpsException;
import app.gps.model.Crc16;
import app.protocol.message.*;
import app.protocol.message2.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class PacketTest {

	/** A packet laid out by hand: sequence, type, payload, CRC-16 of the bytes before. */
	static byte[] wire(int seq, int type, int... payload) {
		// Seven bytes cover the sequence, type and CRC, so an empty payload gives the shortest
		// packet at 7 bytes.
		ByteBuffer b = ByteBuffer.allocate(payload.length + 7).putInt(seq).put((byte) type);
		for (int p : payload) b.put((byte) p);
		// The CRC is taken over a copy of only the bytes written so far, sequence through payload.
		return b.putShort(Crc16.compute(Arrays.copyOf(b.array(), b.position()))).array();
	}

	/** Decodes w into p and checks that p encodes it back unchanged. */
	static Packet decoded(Packet p, byte[] w) throws GpsException {
		p.decode(w);
		assertArrayEquals(w, p.encode());
		return p;
	}

	/**
	 * Compares toString output rather than the objects themselves.
	 */
	static void roundTrip(Packet p, Packet fresh) throws GpsException {
		fresh.decode(p.encode());
		assertEquals(p.toString(), fresh.toString());
	}

	@Test
	public void encodeLaysOutSequenceTypePayloadAndCrc() {
		SubTypeMessage m = new SubTypeMessage();
		m.setSequence(0x01020304);
		m.setSubType((byte) 1);
		// Sequence 0x01020304, type byte 0, sub-type 1, then the two CRC bytes.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 1, 0x56, 0x1e}, m.encode());
	}

	@Test
	public void everyMessageDecodesWhatItEncodes() throws GpsException {
		ShortListMessage s = new ShortListMessage();
		s.setSequence(7);
		s.setIndex((short) 0x21);
		s.addShort((short) 1);
		s.addShort((short) 2);
		roundTrip(s, new ShortListMessage());
		CmdDataMessage c = new CmdDataMessage();
		c.setCommandType((short) 3);
		c.setData(0x12345, 9);
		roundTrip(c, new CmdDataMessage());
		roundTrip(new SequenceMessage(5), new SequenceMessage(0));
		roundTrip(new IpPortMessage(new byte[] {10, 0, 0, 1}, 8080), new IpPortMessage(new byte[4], 0));

		roundTrip(decoded(new CommandMessage(), wire(1, 0x26, 0, 1, 0, 2, 0, 3)), new CommandMessage());
		roundTrip(decoded(new EncapsulatedMessage(), wire(2, 0x21, 5, 0, 2, 0xAA, 0xBB)), new EncapsulatedMessage());
		roundTrip(decoded(new IndexedEntriesMessage(), wire(3, 0x0d, 0, 0x21, 0, 2, 0, 1, 0, 9, 0xAB, 0xCD)),
				new IndexedEntriesMessage());
		// Payload is a count of 2, then each entry as a short index, a short size and that many
		// data bytes, which matches the printed VRI lines.
		Packet r = decoded(new RecordListMessage(), wire(4, 0x1f, 2, 0, 1, 0, 1, 0x7F, 0, 2, 0, 2, 0xC0, 0xDE));
		assertEquals("SEQ: 4 MTP: 0x1f NVR: 2\n VRI0: 0x1 data size: 1 data: 0x7F \n"
				+ " VRI1: 0x2 data size: 2 data: 0xC0 0xDE \n", r.toString());

		// Firmware messages print nothing of their own: they must only decode what they encode.
		SecureBlockMessage b = new SecureBlockMessage();
		b.setPayload(new byte[11]);
		new SecureBlockMessage().decode(b.encode());
		ScrambledMessage sc = new ScrambledMessage();
		sc.setPayload(new byte[11]);
		new ScrambledMessage().decode(sc.encode());
		VariableLengthMessage v = new VariableLengthMessage();
		v.setRawPayload(new byte[] {1, 0, 0, 0, 0, 9, 7, 0, 0});
		new VariableLengthMessage().decode(v.encode());
		byte[] segment = new byte[1 + 4 + 201 + 2];
		segment[0] = (byte) 200;
		v.setRawPayload(segment);
		new VariableLengthMessage().decode(v.encode());
	}

	@Test
	public void badPacketsFail() throws GpsException {
		byte[] w = wire(1, 0x0f, 0, 5);
		// Flipping one bit of the CRC's low byte must make the check fail.
		w[w.length - 1] ^= 1;
		assertThrows(GpsException.class, () -> new SequenceMessage(0).decode(w));
		// Six bytes are below the 7-byte minimum.
		assertThrows(GpsException.class, () -> new SequenceMessage(0).decode(new byte[6]));
		// The shortest packet passes Packet, but its empty payload fails the message.
		new Packet((byte) 0).decode(wire(1, 0x0f));
		assertThrows(GpsException.class, () -> new SequenceMessage(0).decode(wire(1, 0x0f)));
	}
}
