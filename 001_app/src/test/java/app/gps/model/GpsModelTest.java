/*
 * Checks that GpsFix decodes a 20-byte record into time, position, speed, heading, altitude and
 * DOP values, and checks Crc16 against a known value.
 */
package app.gps.model;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import org.junit.Test;

public class GpsModelTest {

	@Test
	public void fixDecodesEveryField() {
		// Packed time: years after 2000 from bit 26, month from bit 22, day from 17, hour from 12,
		// minute from 6, seconds in bits 0 to 5.
		int time = (24 << 26) | (3 << 22) | (15 << 17) | (12 << 12) | (34 << 6) | 56;
		GpsFix fix = new GpsFix();
		fix.decode(ByteBuffer.allocate(20).putInt(time)
				.putInt(0x80000000 | 1410 << 16)
				.putInt(0x80000000 | 2797 << 16 | 5000)
				.put((byte) 50).put((byte) 90).putShort((short) 800)
				.putInt(0x0A141E08).array());
		// The fields are UTC, shown in the default time zone.
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date.from(Instant.parse("2024-03-15T12:34:56Z")));
		assertEquals("Date: " + date + " LAT: -23.5 LNG: -46.625 SPD: 50 DIR: 90 ALT: 800"
				+ " GPC: {HDOP: 10 VDOP: 20 SDOP: 30 SAT: 8}", fix.toString());
		assertEquals("-46° 37' 30.0\"", fix.getLongitude().toString());
		assertEquals(time, fix.getTime().getPacked());
	}

	@Test
	public void crc16IsTheXmodemCrc() {
		assertEquals((short) 0x31C3, Crc16.compute("123456789".getBytes()));
	}
}
