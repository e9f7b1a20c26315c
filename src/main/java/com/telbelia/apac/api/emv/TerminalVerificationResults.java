/*
 * Decodes a five-byte terminal verification results field into the set of flags that are on. Each
 * constant names one bit by a byte index (0 to 4) and a one-bit mask within that byte, listed from
 * the high bit down. valueOf tests every constant against the input and collects the matches.
 */
package com.telbelia.apac.api.emv;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public enum TerminalVerificationResults {

    /**
     * Byte 0 flags use masks 0x80 down to 0x01, and each later group of eight moves bytePos up by
     * one; the RFU constants are reported like any other bit.
     */
    OFFLINE_DATA_AUTH_NOT_PERFORM(0, new byte[]{(byte) 0x80}),
    SDA_FAILED(0, new byte[]{(byte) 0x40}),
    ICC_DATA_MISSING(0, new byte[]{(byte) 0x20}),
    CARD_APPEARS_ON_TERM_EXCEPTION_FILE(0, new byte[]{(byte) 0x10}),
    DDA_FAILED(0, new byte[]{(byte) 0x08}),
    CDA_FAILED(0, new byte[]{(byte) 0x04}),
    RFU_1_2(0, new byte[]{(byte) 0x02}),
    RFU_1_1(0, new byte[]{(byte) 0x01}),
    ICC_AND_TERM_DIFF_APP_VERSIONS(1, new byte[]{(byte) 0x80}),
    EXPIRED_APP(1, new byte[]{(byte) 0x40}),
    APP_NOT_EFFECTIVE(1, new byte[]{(byte) 0x20}),
    REQ_SERVICE_NOT_ALLOWED_PRODUCT(1, new byte[]{(byte) 0x10}),
    NEW_CARD(1, new byte[]{(byte) 0x08}),
    RFU_2_3(1, new byte[]{(byte) 0x04}),
    RFU_2_2(1, new byte[]{(byte) 0x02}),
    RFU_2_1(1, new byte[]{(byte) 0x01}),
    CARDHOLDER_VERIFICATION_NOT_SUCCESS(2, new byte[]{(byte) 0x80}),
    UNRECOGNISED_CVM(2, new byte[]{(byte) 0x40}),
    PIN_TRY_LIMIT_EXCEEDED(2, new byte[]{(byte) 0x20}),
    PIN_ENTRY_REQUIRED_NOT_PRESENT_NOT_WORKING(2, new byte[]{(byte) 0x10}),
    PIN_ENTRY_REQUIRED_PRESENT_PINT_NOT_ENTERED(2, new byte[]{(byte) 0x08}),
    ONLINE_PIN_ENTERED(2, new byte[]{(byte) 0x04}),
    RFU_3_2(2, new byte[]{(byte) 0x02}),
    RFU_3_1(2, new byte[]{(byte) 0x01}),
    TRAN_EXCEEDS_FLOOR_LIMIT(3, new byte[]{(byte) 0x80}),
    LOWER_CONSEC_OFFLINE_LIMIT_EXCEEDED(3, new byte[]{(byte) 0x40}),
    UPPER_CONSEC_OFFLINE_LIMIT_EXCEEDED(3, new byte[]{(byte) 0x20}),
    TRAN_SELECTED_RANDOMLY_ONLINE_PROC(3, new byte[]{(byte) 0x10}),
    MERCHANT_FORCED_TRAN_ONLINE(3, new byte[]{(byte) 0x08}),
    RFU_4_3(3, new byte[]{(byte) 0x04}),
    RFU_4_2(3, new byte[]{(byte) 0x02}),
    RFU_4_1(3, new byte[]{(byte) 0x01}),
    DEFAULT_TDOL_USED(4, new byte[]{(byte) 0x80}),
    ISSUER_AUTH_FAILED(4, new byte[]{(byte) 0x40}),
    SCRIPT_PROC_FAILED_BEFORE_AC(4, new byte[]{(byte) 0x20}),
    SCRIPT_PROC_FAILED_AFTER_AC(4, new byte[]{(byte) 0x10}),
    RFU_5_4(4, new byte[]{(byte) 0x08}),
    RFU_5_3(4, new byte[]{(byte) 0x04}),
    RFU_5_2(4, new byte[]{(byte) 0x02}),
    RFU_5_1(4, new byte[]{(byte) 0x01});

    private final int bytePos;
    private final byte[] value;

    TerminalVerificationResults(final int bytePos, final byte[] value) {
        this.bytePos = bytePos;
        this.value = value;
    }


    public int getBytePos() {
        return bytePos;
    }


    public byte[] getValue() {
        return value;
    }

    /**
     * Needs at least five bytes: a shorter array throws ArrayIndexOutOfBoundsException and null
     * throws NullPointerException, while bytes past index 4 are ignored. For {0x80, 0, 0, 0x80, 0}
     * the result is OFFLINE_DATA_AUTH_NOT_PERFORM and TRAN_EXCEEDS_FLOOR_LIMIT; an all-clear field
     * gives an empty set.
     */
    public static Set<TerminalVerificationResults> valueOf(final @Nonnull byte[] tvr) {
        final Set<TerminalVerificationResults> tvrSet = new HashSet<>();
        Arrays.stream(TerminalVerificationResults.values())
                .forEach(terminalVerificationResults -> {
                    // BitSet.valueOf reads both single bytes in the same bit order, so intersects
                    // acts as a nonzero bitwise AND of the input byte and the mask.
                    BitSet tvrBitSet = BitSet.valueOf(new byte[]{tvr[terminalVerificationResults.getBytePos()]});
                    BitSet terminalVerificationResultsBitSet = BitSet.valueOf(terminalVerificationResults.getValue());
                    if (tvrBitSet.intersects(terminalVerificationResultsBitSet)) {
                        tvrSet.add(terminalVerificationResults);

                    }
                });
        return tvrSet;
    }

}
