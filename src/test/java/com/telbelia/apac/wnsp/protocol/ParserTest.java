/*
 * Round-trip tests of the WNSP and SPDH codecs. A body from WnspBuilder, or a header and body from
 * SpdhBuilder, must parse back through Parser with every field intact, and malformed input must
 * raise Parser.ParseException. The SPDH test also recomputes the MAC in fid G over the header text
 * and body. A last test builds and parses from four threads sharing one builder and checks that
 * each header date comes back unchanged.
 */
package com.telbelia.apac.wnsp.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbelia.apac.wnsp.common.Conversions;
import com.telbelia.apac.wnsp.common.MacCalculator;
import com.telbelia.apac.wnsp.common.MacUtils;
import com.telbelia.apac.wnsp.protocol.spdh.MessageSubtype;
import com.telbelia.apac.wnsp.protocol.spdh.MessageType;
import com.telbelia.apac.wnsp.protocol.spdh.TransactionCode;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhBuilder;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhHeader;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import utils.DUKPT;

class ParserTest {

    private static final String BDK = "0123456789ABCDEFFEDCBA9876543210";
    private static final String KSN = "FFFF9876543210E00001";
    /**
     * Builds the MAC the way the samplers do: it derives the IPEK from BDK and KSN, asks DUKPT for
     * the MAC of the data as hex, and converts that to bytes.
     */
    private static final MacCalculator MAC = data -> Conversions.hexString2bytes(new DUKPT(DUKPT.getIPEK(BDK, KSN)).getMAC(KSN, data));

    @Test
    void wnspRoundTripKeepsSubAndSubSubFields() throws Exception {
        WnspOrSpdhBody body = new WnspOrSpdhBody();
        body.addFid(new Fid('A', "plain"));
        Fid composed = new Fid('B');
        composed.addSubFid('1', "one");
        Fid deep = new Fid('2');
        deep.addSubFid('x', "ex");
        deep.addSubFid('y', "why");
        composed.addSubFid(deep);
        body.addFid(composed);

        WnspOrSpdhBody parsed = Parser.parsePmg("TID0001" + WnspBuilder.build(body));

        // Sub-fids are looked up by parent and child names joined with underscores: "B_1" is one
        // level deep and "B_2_x" is two.
        assertEquals("plain", parsed.getFid('A').getData());
        assertEquals("one", parsed.getSubFid("B_1").getData());
        assertEquals("ex", parsed.getSubSubFid("B_2_x").getData());
        assertEquals("why", parsed.getSubSubFid("B_2_y").getData());
        // Input with two escape characters in a row must throw ParseException rather than give a
        // partial body.
        assertThrows(Parser.ParseException.class, () -> Parser.parsePmg("T\u001bA1\u001b\u001bB2"));
    }

    private static SpdhHeader header(Date date) {
        return new SpdhHeader.Builder()
                .setTransmissionNumber(7)
                .setTerminalId("TERM0001")
                .setStan("000123")
                .setDate(date)
                .setMessageType(MessageType.FINANCIAL)
                .setMessageSubType(MessageSubtype.ONLINE)
                .setTransactionCode(TransactionCode.NORMAL_PURCHASE)
                .setProcessingFlags("000")
                .build();
    }

    @Test
    void spdhRoundTripCarriesHeaderAndMac() throws Exception {
        SpdhHeader header = header(new GregorianCalendar(2024, Calendar.MARCH, 5, 15, 30, 15).getTime());
        WnspOrSpdhBody body = new WnspOrSpdhBody();
        body.addFid(new Fid('B', "1000"));
        Fid six = new Fid('6');
        six.addSubFid('T', KSN);
        six.addSubFid('E', "e-data");
        body.addFid(six);

        // The body holds only fids B and 6. The fid G found after parsing is added by the builder,
        // using the MAC calculator.
        String framed = new SpdhBuilder(MAC).buildAsSpdh(new SpdhMessage(header, body));
        SpdhMessage parsed = Parser.parseWithSPDH(framed);

        SpdhHeader h = parsed.getHeader();
        // Device type and response code were never set on the builder, so "9." here and "050"
        // below are the values the builder fills in.
        assertEquals("9.", h.getDeviceType());
        assertEquals(7, h.getTransmissionNumber());
        // The eight-character terminal id comes back left-padded with spaces to 16 characters.
        assertEquals("        TERM0001", h.getTerminalId());
        assertEquals("000123", h.getStan());
        assertEquals(header.getDate(), h.getDate());
        assertEquals(MessageType.FINANCIAL, h.getMessageType());
        assertEquals(MessageSubtype.ONLINE, h.getMessageSubType());
        assertEquals(TransactionCode.NORMAL_PURCHASE, h.getTransactionCode());
        assertEquals("050", h.getResponseCode());
        assertEquals(KSN, parsed.getBody().getSubFid("6_T").getData());

        // Skipping the one leading character, the next 48 characters are the header. The header
        // text and the body together are what computeMac covers.
        String headerText = framed.substring(1, 49);
        String mac = parsed.getBody().getFid('G').getData();
        assertEquals(MacUtils.computeMac(headerText, parsed.getBody(), MAC, true), mac);
        // The MAC fid holds 8 characters.
        assertEquals(8, mac.length());
        // Replacing only the first character of a valid frame must make parseWithSPDH throw.
        assertThrows(Parser.ParseException.class, () -> Parser.parseWithSPDH("X" + framed.substring(1)));
    }

    @Test
    void spdhDatesStayRightWhenThreadsBuildAtOnce() throws Exception {
        // The MAC calculator returns a fixed 8-byte array, so no key derivation runs and only
        // building and parsing are exercised.
        SpdhBuilder builder = new SpdhBuilder(data -> new byte[8]);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> builds = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // For t from 0 to 3, each thread gets its own year, month, day and time, so a date
            // taken from another thread fails the comparison.
            Date date = new GregorianCalendar(2020 + t, t, 1 + t, 10 + t, t, t).getTime();
            builds.add(pool.submit(() -> {
                // 2000 builds per thread on the one shared builder give the calls many chances to
                // overlap.
                for (int i = 0; i < 2000; i++) {
                    String framed = builder.buildAsSpdh(new SpdhMessage(header(date), new WnspOrSpdhBody()));
                    if (!Parser.parseWithSPDH(framed).getHeader().getDate().equals(date)) {
                        return false;
                    }
                }
                return true;
            }));
        }
        // get waits for each thread and rethrows any exception it raised; a false result means
        // some parsed date differed.
        for (Future<Boolean> build : builds) {
            assertTrue(build.get());
        }
        pool.shutdown();
    }
}
