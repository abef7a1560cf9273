/*
 * Contract for a byte-array transformation, implemented here by XorCipher.
 */
package app.protocol.crypto;

public interface ByteCipher {

    byte[] transform(byte[] input);
}
