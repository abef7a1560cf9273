/*
 * Masks bytes by XORing each one with a single fixed key byte.
 */
package app.protocol.crypto;

public class XorCipher implements ByteCipher {

    private byte key;

    public XorCipher(byte key) {
        this.key = key;
    }

    @Override
    public byte[] transform(byte[] input) {
        // Works in place on the caller's array; a second pass with the same key restores the
        // input.
        for (int i = 0; i < input.length; i++) {
            input[i] ^= key;
        }
        return input;
    }
}
