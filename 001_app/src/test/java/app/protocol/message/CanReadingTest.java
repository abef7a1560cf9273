/*
 * Checks how CanReading turns a tag and raw bytes into display text for each kind of reading. A
 * reading whose second constructor value is 0 or 0xFFFF prints "-". In the formatted fields, 0xFF
 * marks an unavailable value, which is shown as "-".
 */
package app.protocol.message;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;

public class CanReadingTest {

	/**
	 * Builds a reading with 1 as the second constructor value, the value under which formatValue
	 * prints the data.
	 */
	static String f(int tag, byte[] value) {
		return new CanReading((short) tag, 1, value).formatValue();
	}

	static String f(int tag, int... bytes) {
		byte[] v = new byte[bytes.length];
		for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
		return f(tag, v);
	}

	@Test
	public void formatsEachKindOfReading() {
		// The US locale fixes the decimal point in the two-decimal outputs.
		Locale.setDefault(Locale.US);
		assertEquals("25.00 Km/h", f(0x1002, 0x19, 0x00));
		assertEquals("75.00%", f(0x100F, 200));
		assertEquals("90.00°C", f(0x100A, 130));
		assertEquals("FMS / J1939", f(0x1000, 2));
		// The first byte picks the unit. 0 gives a percentage, so 250 prints 100.00%; 1 gives
		// litres.
		assertEquals("tanque 1: 100.00% | tanque 2: -", f(0x1006, 0, 250, 0xFF));
		assertEquals("tanque 1: 20l | tanque 2: -", f(0x1006, 1, 20, 0xFF));
		assertEquals("tanque 1: 60l | tanque 2: 200l", f(0x1006, 1, 60, 200));
		// Pressure prints 8 kPa per unit: 100 gives 800 and 150 gives 1200.
		assertEquals("Circuito 1: 800kPa ,Circuito 2: -kPa", f(0x1013, 100, 0xFF));
		assertEquals("Circuito 1: 1200kPa ,Circuito 2: 400kPa", f(0x1013, 150, 50));
		assertEquals("Cruise control: ligado\nPedal de freio: acionado\nPedal de embreagem: não acionado\n"
				+ "PTO: acionado\n", f(0x1015, 0x05, 0x11));
		int[] telltales = new int[60];
		telltales[0] = 1;
		telltales[59] = 9;
		String t = f(0x1016, telltales);
		assertTrue(t.startsWith("Ar condicionado: condição vermelha.\nFarol alto: desligado (condição OK).\n"));
		assertTrue(t.endsWith("\nAviso de mudança de faixa desligado: NU.\n"));
		assertEquals("Peso no Eixo 1: 10000.0Peso no Eixo 2: 1.0", f(0x1018, 1, 0x4E, 0x20, 2, 0, 2));
		assertEquals("500km", f(0x1019, 0x7D, 0xE3));
		assertEquals("AB1", f(0x101A, 'A', 'B', '1'));
		assertEquals("Motorista 1: Status de tempo: 15 minutos antes de 4 horas e meia. | Cartão: presente. | "
				+ "Status do motorista: Dirigindo.Motorista 2: -", f(0x101C, 0, 0xD1, 0xFF, 0xFF));
		assertEquals("excedeu limite.", f(0x101D, 3));
		assertEquals("sem evento.", f(0x101E, 2));
		assertEquals("2.5", f(0x101F, 2, 5, 0, 0));
		assertEquals("500.00 m", f(0x1064, 0, 0, 0, 100));
		int time = (24 << 26) | (3 << 22) | (15 << 17) | (12 << 12) | (34 << 6) | 56;
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date.from(Instant.parse("2024-03-15T12:34:56Z"))),
				f(0x000D, ByteBuffer.allocate(4).putInt(time).array()));
		// S 23° 30', W 46° 37.5' (whole minutes, then 1/10000 minute), DOP 10/20/30 with 8 satellites
		assertEquals("Lat: -23.5 | Long: -46.625| HDOP: 10 VDOP: 20 SDOP: 30 SAT: 8", f(0x0022, ByteBuffer.allocate(20)
				.putInt(0).putInt(0x80000000 | 1410 << 16).putInt(0x80000000 | 2797 << 16 | 5000).putInt(0)
				.putInt(0x0A141E08).array()));
		assertEquals("-", new CanReading((short) 0x1002, 0, new byte[2]).formatValue());
		CanReading invalid = new CanReading((short) 0x1002, 0xFFFF, new byte[2]);
		assertEquals("-", invalid.formatValue());
		// toString shows the tag in decimal: 0x1002 is 4098.
		assertEquals("ID: 4098|DATA: NULL", invalid.toString());
	}
}
