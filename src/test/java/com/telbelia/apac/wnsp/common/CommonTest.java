/*
 * Pins shared helpers to concrete values: transaction-code lookup by code and message type,
 * grouping of host response codes, EMV bit fields, tag storage, JSON round trips, hex conversion
 * and regex masking. Each test feeds small fixed inputs and compares exact outputs, so a changed
 * rule shows up as a wrong value.
 */
package com.telbelia.apac.wnsp.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telbelia.apac.api.emv.CryptogramInformationData;
import com.telbelia.apac.api.emv.EmvTag;
import com.telbelia.apac.api.emv.TerminalVerificationResults;
import com.telbelia.apac.wnsp.protocol.spdh.MessageType;
import com.telbelia.apac.wnsp.protocol.spdh.TransactionCode;
import com.telbelia.jmeter.wnsp.util.UtilsKt;

import java.util.EnumSet;

import kotlin.text.Regex;

import org.junit.jupiter.api.Test;

class CommonTest {

    @Test
    void transactionCodePrefersTheMessageTypeThenFallsBack() {
        // Code "02" means MR_CHARGE under RECHARGING but the purchase completion when no message
        // type is given, so the type is tried first and a null type falls back to the other
        // meaning.
        assertEquals(TransactionCode.MR_CHARGE, TransactionCode.fromString("02", MessageType.RECHARGING));
        assertEquals(TransactionCode.PREAUTHORISATION_PURCHASE_COMPLETION, TransactionCode.fromString("02", null));
        // Under FINANCIAL, code "03" resolves too; an unknown code such as "ZZ" throws instead of
        // giving null.
        assertEquals(TransactionCode.MAIL_OR_TELEPHONE_ORDER, TransactionCode.fromString("03", MessageType.FINANCIAL));
        assertThrows(IllegalArgumentException.class, () -> TransactionCode.fromString("ZZ", MessageType.FINANCIAL));
    }

    @Test
    void hostResponseCodeTypeFollowsRanges() {
        // These are the range boundaries: 10 is still approved, 11 is already declined, 134 is a
        // referral and 821 an error. The named constants are checked only by the type they fall
        // in: PIN_DECLINED is ERROR and WRONG_MAC is DECLINED.
        assertEquals(ResponseCode.Type.APPROVED, new HostResponseCode(0).getType());
        assertEquals(ResponseCode.Type.APPROVED, new HostResponseCode(10).getType());
        assertEquals(ResponseCode.Type.DECLINED, new HostResponseCode(11).getType());
        assertEquals(ResponseCode.Type.DECLINED, new HostResponseCode(50).getType());
        assertEquals(ResponseCode.Type.REFERRAL, new HostResponseCode(134).getType());
        assertEquals(ResponseCode.Type.ERROR, new HostResponseCode(HostResponseCode.PIN_DECLINED).getType());
        assertEquals(ResponseCode.Type.ERROR, new HostResponseCode(821).getType());
        assertEquals(ResponseCode.Type.DECLINED, new HostResponseCode(HostResponseCode.WRONG_MAC).getType());
    }

    @Test
    void emvBitsAndCryptogramDecode() {
        // Each set bit adds one flag: 0x80 in byte one, 0x08 in byte two, 0x04 in byte three and
        // 0x01 in byte five give these four flags, and the zero byte adds none.
        assertEquals(EnumSet.of(TerminalVerificationResults.OFFLINE_DATA_AUTH_NOT_PERFORM,
                        TerminalVerificationResults.NEW_CARD, TerminalVerificationResults.ONLINE_PIN_ENTERED,
                        TerminalVerificationResults.RFU_5_1),
                TerminalVerificationResults.valueOf(new byte[]{(byte) 0x80, 0x08, 0x04, 0x00, 0x01}));
        // 0x80 and 0x8A both give ARQC, so bits 0x0A do not change the cryptogram type; 0x11 gives
        // AAC, and 0xC0 matches no type and gives null rather than throwing.
        assertEquals(CryptogramInformationData.ARQC, CryptogramInformationData.valueOf(new byte[]{(byte) 0x80}));
        assertEquals(CryptogramInformationData.ARQC, CryptogramInformationData.valueOf(new byte[]{(byte) 0x8A}));
        assertEquals(CryptogramInformationData.AAC, CryptogramInformationData.valueOf(new byte[]{0x11}));
        assertNull(CryptogramInformationData.valueOf(new byte[]{(byte) 0xC0}));
    }

    @Test
    void tagStoreKeysByTagNumberAndPrintsHex() {
        TagStore store = new TagStore();
        // A second EmvTag with the same number finds the entry. The value is hex text stored as
        // bytes, so twelve digits become six bytes, and toString prints the tag number in
        // lower-case hex.
        store.put(new EmvTag(0x9F02), "000000001000");
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0x10, 0}, store.get(new EmvTag(0x9F02)));
        assertEquals("9f02=000000001000", store.toString());
    }

    /**
     * The public fields of a JsonClass type are what the round trip below must carry.
     */
    public static class Amount implements JsonClass {
        public String currency;
        public long value;
    }

    @Test
    void jsonRoundTripsOnlyJsonClasses() {
        Amount a = new Amount();
        a.currency = "EUR";
        a.value = 1250;
        Amount back = JSONUtils.fromJson(JSONUtils.toJson(a), Amount.class);
        assertEquals("EUR", back.currency);
        assertEquals(1250, back.value);
        // StringBuilder is not a JsonClass, and toJson throws for it.
        assertThrows(RuntimeException.class, () -> JSONUtils.toJson(new StringBuilder("x")));
    }

    @Test
    void conversionAndFormattingRules() {
        byte[] bytes = {0x01, (byte) 0xAB, 0x7F, (byte) 0xFF};
        // Offset 1 and length 2 take bytes 0xAB and 0x7F, printed in upper case; for offset 1 and
        // length 3 the fast and slow converters must agree.
        assertEquals("AB7F", Conversions.byte2hexString_slow(bytes, 1, 2));
        assertEquals(Conversions.byte2hexString(bytes, 1, 3), Conversions.byte2hexString_slow(bytes, 1, 3));
        // The first and last groups stay and the middle group 34 becomes two stars. "12ab" has no
        // three digits in a row, so nothing matches and the result is an empty string.
        assertEquals("12**56", UtilsKt.maskRegex(new Regex("(\\d{2})(\\d+)(\\d{2})"), "123456"));
        assertEquals("", UtilsKt.maskRegex(new Regex("(\\d{2})(\\d+)"), "12ab"));
        // Hex digits of either case parse; "ABC" has an odd count of three digits and throws
        // IllegalArgumentException.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, UtilsKt.hexStringToBytes("0aFF"));
        assertThrows(IllegalArgumentException.class, () -> UtilsKt.hexStringToBytes("ABC"));
    }
}
