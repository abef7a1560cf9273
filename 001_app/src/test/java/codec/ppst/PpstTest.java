/*
 * Checks the PPST line codec and PmpFrameReader. A line is '$PPST', a type character, escaped
 * data, '*', a two-hex-digit checksum and CRLF. The reader cuts fed bytes into such lines and
 * passes each decoded message to its callback, which here appends it to frames.
 */
package codec.ppst;

import static codec.ppst.PpstCodec.MessageType.*;
import static codec.ppst.PpstException.ErrorCode.*;
import static org.junit.Assert.*;

import app.comm.dummy.DummyTransport;
import app.protocol.Packet;
import com.pellenex.eldupdate.pmp.PmpFrameReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PpstTest {

	private final List<PpstCodec.Message> frames = new ArrayList<>();
	private final PmpFrameReader reader = new PmpFrameReader(frames::add);

	@Test
	public void codecEscapesEveryReservedByte() throws PpstException {
		byte[] data = {'$', 0x0D, 0x0A, '*', '%', '@', 'A'};
		byte[] line = PpstCodec.encode(new PpstCodec.Message(OPEN, data));
		// Each reserved byte becomes '%' followed by the byte XOR 0x40: '$' (0x24) becomes 'd', CR
		// becomes 'M', LF 'J', '*' 'j', '%' 'e', and '@' a zero byte.
		assertEquals("$PPSTo%d%M%J%j%e%\0A*45\r\n", new String(line, StandardCharsets.ISO_8859_1));
		PpstCodec.Message m = PpstCodec.decode(line);
		assertEquals(OPEN, m.getType());
		assertArrayEquals(data, m.getData());
	}

	/**
	 * Returns the code of the PpstException that decode throws, or null when the line decodes.
	 */
	static PpstException.ErrorCode error(String line) {
		try {
			PpstCodec.decode(line == null ? null : line.getBytes());
		} catch (PpstException e) {
			return e.code;
		}
		return null;
	}

	@Test
	public void codecReportsEachError() {
		assertEquals(DATA_NOT_FOUND, error(null));
		assertEquals(MESSAGE_FORMAT, error("PPSTo1*59\r\n"));
		assertEquals(HEADER_UNMATCH, error("$PPSTx1*59\r\n"));
		assertEquals(DATA_NOT_FOUND, error("$PPSTo\r\n"));
		assertEquals(MESSAGE_FORMAT, error("$PPSTo1*5\r\n"));
		// The checksum is the XOR of the bytes between '$' and '*': P^P^S^T^o^1 gives 0x59, so 58
		// fails.
		assertEquals(CHECKSUM_ERROR, error("$PPSTo1*58\r\n"));
		assertNull(error("$PPSTo1*59\r\n"));
	}

	@Test
	public void dummyFrameIsAnOpenPacketOfSequence0Type2() throws Exception {
		byte[] buf = new byte[512];
		reader.feed(Arrays.copyOf(buf, new DummyTransport().read(buf, 0)));
		assertEquals(1, frames.size());
		assertEquals(OPEN, frames.get(0).getType());
		Packet p = new Packet((byte) -1);
		p.decode(frames.get(0).getData());
		assertEquals(0, p.getSequence());
		assertEquals(2, p.getType());
	}

	@Test
	public void readerJoinsSplitLinesDropsOverflowAndReportsEmptyData() {
		byte[] line = "$PPSTo1*59\r\n".getBytes();
		reader.feed(Arrays.copyOf(line, 4));
		reader.feed(Arrays.copyOfRange(line, 4, line.length));
		// The 1106-byte line is dropped whole. Only the rejoined line and the final line without
		// data yield frames, and the line without data becomes a TEST frame.
		byte[] big = new byte[1100];
		Arrays.fill(big, (byte) 'A');
		reader.feed("$PPSTo".getBytes());
		reader.feed(big);
		reader.feed("\r\n$PPSTo\r\n".getBytes());
		assertEquals(2, frames.size());
		assertArrayEquals("1".getBytes(), frames.get(0).getData());
		assertEquals(TEST, frames.get(1).getType());
		assertEquals("Empty data", new String(frames.get(1).getData()));
	}
}
