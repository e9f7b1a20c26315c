package com.telbelia.apac.wnsp.protocol;

/**
 * CRC-8 of a frame: polynomial 0x07, initial value 0, no reflection, no final XOR.
 */
public final class Crc8 {

    private static final int POLYNOMIAL = 0x07;

    private Crc8() {
    }

    public static byte compute(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ POLYNOMIAL) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
