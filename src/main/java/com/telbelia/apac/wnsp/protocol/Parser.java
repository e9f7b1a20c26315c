/*
 * Turns text packets into field trees: a WNSP body through parsePmg, or an SPDH packet made of a
 * fixed-width header and a separator-delimited body through parseWithSPDH. Each top-level field is
 * a one-character name followed by its data; data starting with the second-level separator is
 * split again into named sub-fields, and sub-field data starting with the third-level separator is
 * split once more, so trees are at most three levels deep. Failures surface as the nested
 * ParseException.
 */
package com.telbelia.apac.wnsp.protocol;

import com.telbelia.apac.wnsp.Utils;
import com.telbelia.apac.wnsp.protocol.spdh.MessageSubtype;
import com.telbelia.apac.wnsp.protocol.spdh.TransactionCode;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhHeader;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Parser {

    private static final String STX = PackageSeparators.STX;
    private static final String ETX = PackageSeparators.ETX;

    private static final Logger LOGGER = LoggerFactory.getLogger(Parser.class);

    private Parser() {
    }

    public static WnspOrSpdhBody parsePmg(String data) throws ParseException {
        WnspOrSpdhBody message = new WnspOrSpdhBody();

        // The first token is skipped as the terminal id, so for "T1" + 0x1B + "aX" only field a
        // with data "X" is kept. Later empty tokens throw, but String.split drops trailing empty
        // tokens, so a closing separator passes.
        String[] tokens = data.split(PackageSeparators.FidsSeparators.WNSP.fidSeparator);

        int tokenNo = 0;
        for (String token : tokens) {
            if (tokenNo == 0) {
                // skip first non-fid field containing terminal id
                LOGGER.debug("Token " + token + " ignored");
                tokenNo++;
                continue;
            }

            if (token.length() < 1) {
                throw new Parser.ParseException("Empty field encountered at field number " + tokenNo);
            }
            Character fidName = token.charAt(0);
            String fidData = token.substring(1);

            Fid fid;

            // Data that is empty or starts with the sub-field separator goes to
            // parseComposedField, so empty data yields a field with no sub-fields.
            if (fidData.length() > 0 && (
                    PackageSeparators.FidsSeparators.WNSP.subfidSeparator.charAt(0) != fidData.charAt(0)
            )) {
                fid = new Fid(fidName, fidData);
            } else {
                fid = parseComposedField(new Fid(fidName),
                        fidData,
                        PackageSeparators.FidsSeparators.WNSP.subfidSeparator,
                        PackageSeparators.FidsSeparators.WNSP.subsubfidSeparator);
            }
            message.addFid(fid);
            tokenNo++;
        }
        return message;
    }

    public static SpdhMessage parseWithSPDH(String packet) throws ParseException {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Data to parse\n" + Utils.hexDump(packet.getBytes()).toString());
        }

        // Rejects 52 characters or fewer before unframe and the fixed-width header slicing index
        // into the packet.
        if (packet.length() <= 52) {
            throw new Parser.ParseException("Packet too short. \n\tReceived packet: " + packet
                    + "\n\thex dump: "
                    + DatatypeConverter.printHexBinary(packet.getBytes()));
        }

        String data = unframe(packet);

        // After unframing, the first 48 characters are the header and the body starts at index 49,
        // so the character at index 48 belongs to neither.
        return new SpdhMessage(parseSpdhHeader(data.substring(0, 48)), parseSpdhBody(data.substring(49)));
    }

    private static WnspOrSpdhBody parseSpdhBody(String data) throws ParseException {
        WnspOrSpdhBody message = new WnspOrSpdhBody();
        // Unlike parsePmg, no leading token is skipped, and a field with empty data stays a simple
        // field with empty data.
        String[] tokens = data.split(PackageSeparators.FidsSeparators.SPDH.fidSeparator);
        int tokenNo = 0;
        for (String token : tokens) {
            if (token.length() < 1) {
                throw new Parser.ParseException("Empty field encountered at field number=" + tokenNo);
            }
            Character fidName = token.charAt(0);
            String fidData = token.substring(1);

            Fid fid;

            if (fidData.length() > 0 &&
                    (PackageSeparators.FidsSeparators.SPDH.subfidSeparator.charAt(0)
                            == fidData.charAt(0))) {
                fid = parseComposedField(new Fid(fidName),
                        fidData,
                        PackageSeparators.FidsSeparators.SPDH.subfidSeparator,
                        PackageSeparators.FidsSeparators.SPDH.subsubfidSeparator);


            } else {
                fid = new Fid(fidName, fidData);
            }

            message.addFid(fid);
            tokenNo++;
        }
        return message;
    }

    /**
     * fidSeparator here is the second-level separator and subFidSeparator the third-level one.
     * Because data begins with fidSeparator, the first split token is empty and skipped silently;
     * later empty tokens are skipped with a warning.
     */
    private static Fid parseComposedField(Fid fid, String data, String fidSeparator, String subFidSeparator)
            throws ParseException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Composed Fid: " + fid + "\n" + Utils.hexDump(data.getBytes()).toString());
        }

        String[] tokens = data.split(fidSeparator);

        int tokenNo = 0;
        for (String token : tokens) {
            if (token.length() < 1) {
                // The post-increment compares the old count, so only the first token is exempt
                // from the warning, and the logged number is the incremented one.
                if (tokenNo++ != 0) {
                    String msg = "Empty field encountered at field number=" + tokenNo + " in FID=" + fid.getName();
                    LOGGER.warn(msg);
                }
                continue;
            }
            Character subFidName = token.charAt(0);
            String fidData = token.substring(1);

            Fid subFid;

            if (fidData.length() > 0 && subFidSeparator.charAt(0) == fidData.charAt(0)) {
                subFid = parseComposedSubField(new Fid(subFidName), fidData, subFidSeparator);
            } else {
                subFid = new Fid(subFidName, fidData);
            }
            fid.addSubFid(subFid);
            tokenNo++;
        }
        return fid;
    }

    /**
     * Third level: each non-empty token becomes a leaf named by its first character, with no
     * further splitting.
     */
    private static Fid parseComposedSubField(Fid fid, String data, String fidSeparator) throws ParseException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("composed field " + fid + "\n" + Utils.hexDump(data.getBytes()).toString());
        }

        String[] tokens = data.split(fidSeparator);

        int tokenNo = 0;
        for (String token : tokens) {
            if (token.length() < 1) {
                if (tokenNo++ != 0) {
                    String msg = "Empty field encountered at field number=" + tokenNo + " in FID=" + fid.getName();
                    LOGGER.warn(msg);
                }
                continue;
            }
            Character fidName = token.charAt(0);
            String fidData = token.substring(1);

            fid.addSubFid(fidName, fidData);

            tokenNo++;
        }
        return fid;
    }

    /**
     * Reads fixed-width fields in order: device type 2, transmission number 2, terminal id 16,
     * STAN 6, date/time 12, message type 1, subtype 1, transaction code 2, processing flags 3,
     * response code 3, which is 48 characters in all.
     */
    public static SpdhHeader parseSpdhHeader(String data) throws ParseException {

        StringSplitter splitter = new StringSplitter(data);

        SpdhHeader.Builder headerBuilder = new SpdhHeader.Builder();

        // A new SimpleDateFormat per call, as that class is not safe to share between threads; the
        // 12 characters are read as yyMMddHHmmss.
        final DateFormat DATE_FORMAT = new SimpleDateFormat("yyMMddHHmmss");

        try {
            headerBuilder.setDeviceType(splitter.get(2))
                    .setTransmissionNumber(Integer.valueOf(splitter.get(2)))
                    .setTerminalId(splitter.get(16)).setStan(splitter.get(6));

            try {
                headerBuilder.setDate(DATE_FORMAT.parse(splitter.get(12)));
            } catch (java.text.ParseException e) {
                throw new Parser.ParseException("Incorrect date/time format", e);
            }

            com.telbelia.apac.wnsp.protocol.spdh.MessageType messageType =
                    com.telbelia.apac.wnsp.protocol.spdh.MessageType.fromString(splitter.get(1));

            // The transaction code is decoded against the message type parsed just before, so the
            // message type must be read first.
            headerBuilder.setMessageType(messageType)
                    .setMessageSubType(MessageSubtype.fromString(splitter.get(1)))
                    .setTransactionCode(TransactionCode.fromString(splitter.get(2), messageType))
                    .setProcessingFlags(splitter.get(3))
                    .setResponseCode(splitter.get(3));
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            // A header shorter than its fields, or a non-numeric transmission number, ends up
            // here.
            throw new Parser.ParseException("Incorrect header format", e);
        }
        return headerBuilder.build();
    }

    /**
     * Requires STX first and ETX second to last, then returns what lies between, dropping STX, ETX
     * and the final character: STX "abc" ETX "z" gives "abc".
     */
    private static String unframe(String data) throws ParseException {
        if (!String.valueOf(data.charAt(0)).equals(STX)) {
            throw new Parser.ParseException("missing STX, found " + Utils.byteToString((byte) data.charAt(0)));
        }
        if (!String.valueOf(data.charAt(data.length() - 2)).equals(ETX)) {
            throw new Parser.ParseException("missing ETX, found " + Utils.byteToString((byte) data.charAt(data.length() - 2)));
        }
        return data.substring(1, data.length() - 2);
    }

    public static final class ParseException extends Exception {

        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }

        public ParseException(String message, Throwable t) {
            super(message, t);
        }
    }

    private static class StringSplitter {

        private final String data;

        private int offset;

        public StringSplitter(String data) {
            this.data = data;
            this.offset = 0;
        }

        /**
         * Returns the next length characters and advances; reading past the end throws
         * StringIndexOutOfBoundsException, which parseSpdhHeader turns into a ParseException.
         */
        public String get(int length) {
            String str = data.substring(offset, offset + length);
            offset += length;
            return str;
        }
    }
}
