/*
 * Maps a one-byte cryptogram information value to AAC, TC or ARQC by its top two bits.
 */
package com.telbelia.apac.api.emv;

import java.util.Arrays;

public enum CryptogramInformationData {

    AAC(new byte[]{(byte) 0x00}),
    TC(new byte[]{(byte) 0x40}),
    ARQC(new byte[]{(byte) 0x80});

    private final byte[] value;

    CryptogramInformationData(final byte[] value) {
        this.value = value;
    }


    public byte[] getValue() {
        return value;
    }

    /**
     * Masks with 0xC0, so 0x85 becomes 0x80 and gives ARQC; null, any length other than one, or
     * top bits 11 give null.
     */
    public static CryptogramInformationData valueOf(final byte[] cid) {
        return Arrays.stream(CryptogramInformationData.values())
                .filter(cryptogramInformationDataItem -> cid != null && cid.length == 1
                        && cryptogramInformationDataItem.getValue()[0] == (byte) (cid[0] & 0xC0))
                .findFirst()
                .orElse(null);
    }
}
