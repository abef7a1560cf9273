/*
 * Checks that Xtea gives a fixed ciphertext for a byte-string key and decrypts it back, and that
 * XorCipher XORs each byte with its key.
 */
package app.protocol.crypto;

import static org.junit.Assert.assertEquals;

import app.gps.model.ByteUtils;
import org.junit.Test;

public class CryptoTest {

	@Test
	public void xteaDecryptsWhatItEncrypts() {
		byte[] key = "secret".getBytes();
		byte[] sealed = Xtea.encrypt("firmware".getBytes(), key);
		assertEquals("75B74CE483A94B73", ByteUtils.toHex(sealed));
		assertEquals("firmware", new String(Xtea.decrypt(sealed, key)));
		// A single word is left as it is both ways.
		assertEquals("abcd", new String(Xtea.decrypt(Xtea.encrypt("abcd".getBytes(), key), key)));
	}

	@Test
	public void xorCipherFlipsTheKeyBits() {
		// 0xFF inverts every bit: 0x12 becomes 0xED and 0x34 becomes 0xCB.
		assertEquals("EDCB", ByteUtils.toHex(new XorCipher((byte) 0xFF).transform(new byte[] {0x12, 0x34})));
	}
}
