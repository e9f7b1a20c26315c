package utils;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Byte-wise XOR of two blocks of the same length.
     */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }
}
