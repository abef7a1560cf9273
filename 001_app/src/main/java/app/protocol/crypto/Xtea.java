package app.protocol.crypto;

public final class Xtea {

    private static int mix(int sum, int y, int z, int p, int e, int[] k) {
        return ((sum ^ y) + (k[p & 3 ^ e] ^ z)) ^ ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4));
    }

    private static byte[] padBlock(byte[] key) {
        if (key.length == 16) {
            return key;
        }
        final byte[] buff = new byte[(0x10)];
        System.arraycopy(key, 0, buff, 0, key.length < 0x10 ? key.length : 0x10);
        return buff;
    }

    /**
     * Encrypts the given byte array with the given key
     *
     * @param in   Byte array to encode
     * @param key  the key to use
     * @return the encoded byte array
     */
    public static final byte[] encrypt(byte[] in, byte[] key) {
        if (in.length == 0) return in;

        return toBytes(encodeRounds(toInts(in, false), toInts(padBlock(key), false)), false);
    }

    private static byte[] toBytes(int[] in, boolean includeLength) {
        int n = in.length << 2;

        if (includeLength) {
            int m = in[in.length - 1];
            n -= 4;
            if ((m < n-3) || (m > n)) return null;
            n = m;
        }

        byte[] out = new byte[n];
        for (int i = 0; i < n; i++)
            out[i] = (byte) (in[i >>> 2] >>> ((3 - i & 3) << 3));
        return out;
    }

    /**
     * @param in             If include length is true then the non-multiple
     *                       of four lengths can be decrypted properly
     * @param includeLength  true to add in an extra block to indicate the
     *                       number of bytes encoded
     * @return the resulting int array
     */
    private static int[] toInts(byte[] in, boolean includeLength) {
        int n;

        if ((in.length & 3) == 0) n = in.length >>> 2;
        else n = (in.length >>> 2) + 1;

        int[] out;
        if (includeLength) {
            out = new int[n + 1];
            out[n] = in.length;
        } else out = new int[n];

        n = in.length;
        for (int i = 0; i < n; i++)
            out[i >>> 2] |= (in[i] & 0xff) << ((3 - i & 3) << 3);

        return out;
    }

    private static int[] encodeRounds(int[] v, int[] k) {
        int n = v.length;

        if (n < 2) return v;
        int z = v[n - 1], y = v[0], sum = 0, e;
        int DELTA = 0x9e3779b9;
        int q = 6 + 52 / n;

        while (q-- > 0) {
            sum += DELTA;
            e = sum >> 2 & 3;
            int p;
            for (p = 0; p < n - 1; p++) {
                y = v[p + 1];
                v[p] += mix(sum, y, z, p, e, k);
                z = v[p];
            }
            y = v[0];
            z = v[n - 1] + mix(sum, y, z, p, e, k);
            v[n - 1] = z;
        }
        return v;
    }


    /**
     * Decrypts the given byte array with the given key
     *
     * @param in     the data to decode
     * @param key    the key to use
     * @return the decoded byte array
     */
    public static final byte[] decrypt(byte[] in, byte[] key) {
        if (in.length == 0) return in;

        return toBytes(decodeRounds(toInts(in, false), toInts(padBlock(key), false)), false);
    }


    private static int[] decodeRounds(int[] v, int[] k) {
        int n = v.length;

        if (n < 2) return v;
        int z, y = v[0], sum, e, DELTA = 0x9e3779b9;
        int p;

        int q = 6 + 52 / n;
        sum = q * DELTA;

        while (sum != 0) {
            e = sum >>> 2 & 3;
            for (p = n - 1; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mix(sum, y, z, p, e, k);
            }
            z = v[n - 1];
            y = v[0] -= mix(sum, y, z, p, e, k);
            sum -= DELTA;
        }
        return v;
    }
}
