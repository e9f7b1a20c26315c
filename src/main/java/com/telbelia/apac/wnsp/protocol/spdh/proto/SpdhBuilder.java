/*
 * Serialises an SpdhMessage to a framed SPDH string. The header becomes a fixed-layout text block,
 * a MAC over header and body is stored in the body as fid 'G', and then the header text plus the
 * body, written by the inherited WnspBuilder logic with SPDH separators, is wrapped between the
 * STX and ETX constants.
 */
package com.telbelia.apac.wnsp.protocol.spdh.proto;

import com.telbelia.apac.wnsp.common.MacCalculator;
import com.telbelia.apac.wnsp.common.MacUtils;
import com.telbelia.apac.wnsp.protocol.Fid;
import com.telbelia.apac.wnsp.protocol.PackageSeparators;
import com.telbelia.apac.wnsp.protocol.WnspBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpdhBuilder extends WnspBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpdhBuilder.class);

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
     * instance.
     */
    private static final ThreadLocal<DateFormat> dateformat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyMMddHHmmss"));

    private final MacCalculator macCalculator;

    public SpdhBuilder(MacCalculator macCalculator) {
        this.macCalculator = macCalculator;
    }

    /**
     * Fields follow in a fixed order; the formats pad but never truncate, e.g. transmission number
     * 7 becomes "07" and terminal ID "T1" is left-padded with 14 spaces to 16 characters, while
     * longer values pass through whole and shift every later field.
     */
    private static String buildAsSpdh(SpdhHeader header) {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append(header.getDeviceType());
        sbuilder.append(String.format("%02d", header.getTransmissionNumber()));
        sbuilder.append(String.format("%16s", header.getTerminalId()));
        sbuilder.append(String.format("%6s", header.getStan()));
        sbuilder.append(dateformat.get().format(header.getDate()));
        sbuilder.append(String.format("%1s", header.getMessageType()));
        sbuilder.append(String.format("%1s", header.getMessageSubType()));
        sbuilder.append(String.format("%2s", header.getTransactionCode()));
        sbuilder.append(String.format("%3s", header.getProcessingFlags()));
        sbuilder.append(String.format("%3s", header.getResponseCode()));
        return sbuilder.toString();
    }

    private static String addSpdhFrame(String data) {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append(PackageSeparators.STX);
        sbuilder.append(data);
        sbuilder.append(PackageSeparators.ETX);
        sbuilder.append("0");
        return sbuilder.toString();
    }


    /**
     * Transforms the SPDH message object into a string in SPDH format.
     * @param message the message to transform
     * @return the framed string in SPDH format
     */
    public String buildAsSpdh(SpdhMessage message) {
        // Compute the MAC, and insert it into the message body
        LOGGER.trace("Building SPDH message: {}", message);
        // The body is changed in place; addFid keys by name, so an existing G fid is replaced
        // where it stands and a new one is appended last.
        message.getBody().addFid(new Fid('G', MacUtils.computeMac(buildAsSpdh(message.getHeader()), message.getBody(), macCalculator, true), null));
        LOGGER.trace("SPDH With mac message: {}", message);

        // The header text is formatted again from the same fields; true makes the body begin with
        // the fid separator right after the header.
        return addSpdhFrame(buildAsSpdh(message.getHeader()) + build(message.getBody(), PackageSeparators.FidsSeparators.SPDH, true));
    }
}
