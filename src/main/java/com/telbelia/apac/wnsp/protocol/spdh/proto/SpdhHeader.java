/*
 * Holds the fields of an SPDH header and renders them as labelled text or as an XML HEADER block.
 * Instances come only from the nested Builder, since the constructor is private and there are no
 * setters; build checks that every mandatory field is set and copies the Builder's values in.
 * deviceType and responseCode have Builder defaults and are not checked. SpdhBuilder reads the
 * getters to produce the wire form.
 */
package com.telbelia.apac.wnsp.protocol.spdh.proto;

import com.telbelia.apac.wnsp.protocol.spdh.MessageSubtype;
import com.telbelia.apac.wnsp.protocol.spdh.MessageType;
import com.telbelia.apac.wnsp.protocol.spdh.TransactionCode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Immutable SPDH header holder.
 * <p/>
 * The Builder class Builds the Header to populate the provided message with provided information
 */
public final class SpdhHeader {

    private String deviceType;

    /**
     * Stored unpadded: SpdhBuilder pads it to two digits on the wire while toXml writes it as is,
     * so 7 appears as "07" and "7" respectively.
     */
    private int transmissionNumber;

    private String terminalId;

    private String stan;

    /**
     * Written on the wire as yyMMddHHmmss but split by toXml into a ddMMyy date and an HHmmss
     * time, all in the JVM default time zone.
     */
    private java.util.Date date;

    private MessageType messageType;

    private MessageSubtype messageSubType;

    private TransactionCode transactionCode;

    /**
     * toXml reads characters 0, 1 and 2 separately, so a value shorter than three characters makes
     * it throw StringIndexOutOfBoundsException; the wire form instead left-pads it to three.
     */
    private String processingFlags;

    private String responseCode;

    private SpdhHeader() {
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getStan() {
        return stan;
    }

    public int getTransmissionNumber() {
        return transmissionNumber;
    }

    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Returns the stored Date object itself, so a caller that modifies it changes this header.
     */
    public Date getDate() {
        return date;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public MessageSubtype getMessageSubType() {
        return messageSubType;
    }

    public TransactionCode getTransactionCode() {
        return transactionCode;
    }

    public String getProcessingFlags() {
        return processingFlags;
    }

    public String getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        // One "name=value" line per field, indented two spaces, after a "SpdhHeader" title line;
        // enum fields print their codes and the date prints through Date.toString.
        StringBuilder builder = new StringBuilder();
        builder.append("SpdhHeader\n");
        builder.append("  deviceType");
        builder.append('=');
        builder.append(deviceType);
        builder.append('\n');
        builder.append("  transmissionNumber");
        builder.append('=');
        builder.append(transmissionNumber);
        builder.append('\n');
        builder.append("  terminalId");
        builder.append('=');
        builder.append(terminalId);
        builder.append('\n');
        builder.append("  stan");
        builder.append('=');
        builder.append(stan);
        builder.append('\n');
        builder.append("  date");
        builder.append('=');
        builder.append(date);
        builder.append('\n');
        builder.append("  messageType");
        builder.append('=');
        builder.append(messageType);
        builder.append('\n');
        builder.append("  messageSubType");
        builder.append('=');
        builder.append(messageSubType);
        builder.append('\n');
        builder.append("  transactionCode");
        builder.append('=');
        builder.append(transactionCode);
        builder.append('\n');
        builder.append("  processingFlags");
        builder.append('=');
        builder.append(processingFlags);
        builder.append('\n');
        builder.append("  responseCode");
        builder.append('=');
        builder.append(responseCode);
        builder.append('\n');

        return builder.toString();
    }

    /**
     * Fills a fixed XML template with one HDR element per field, in the order of the String.format
     * arguments; the processing flags are split into three elements, one per character.
     */
    public String toXml() {
        // Fresh formatters on each call, since SimpleDateFormat is not thread-safe.
        DateFormat dateformat = new SimpleDateFormat("ddMMyy");
        DateFormat timeformat = new SimpleDateFormat("HHmmss");

        String xml = "<HEADER>\n"
                     + "  <HDR Name=\"1-2\" Description=\"Device type (.9)\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"3-4\" Description=\"Transmission number\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"5-20\" Description=\"Terminal ID\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"21-26\" Description=\"STAN\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"27-32\" Description=\"Current date\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"33-38\" Description=\"Current time\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"39\" Description=\"Message type\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"40\" Description=\"Message subtype\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"41-42\" Description=\"Transaction code\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"43\" Description=\"Processing flag 1\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"44\" Description=\"Processing flag 2\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"45\" Description=\"Processing flag 3\" Data=\"%s\" />\n"
                     + "      <HDR Name=\"46-48\" Description=\"Response Code\" Data=\"%s\" /> \n" + "</HEADER>";

        // Enum fields print through toString, so messageType FINANCIAL appears as F and
        // transaction code NORMAL_PURCHASE as 00.
        return String.format(xml, deviceType, transmissionNumber, terminalId, stan, dateformat.format(date),
                timeformat.format(date), messageType, messageSubType, transactionCode, processingFlags.charAt(0),
                processingFlags.charAt(1), processingFlags.charAt(2), responseCode);
    }

    /**
     * Builder used to build a header with the parameters provided.
     */
    public static final class Builder {

        /**
         * Used when setDeviceType is never called; build does not check it, so a null set here
         * reaches the header.
         */
        private String deviceType = "9.";

        /**
         * Boxed so that null marks never set; build rejects null, and setTransmissionNumber takes
         * an int so it can never clear it.
         */
        private Integer transmissionNumber;

        private String terminalId;

        private String stan;

        private Date date;

        private MessageType messageType;

        private MessageSubtype messageSubType;

        private TransactionCode transactionCode;

        private String processingFlags;

        /**
         * Default response code, also unchecked by build.
         */
        private String responseCode = "050";

        public Builder setDeviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder setStan(String stan) {
            this.stan = stan;
            return this;
        }

        public Builder setTransmissionNumber(int transmissionNumber) {
            this.transmissionNumber = transmissionNumber;
            return this;
        }

        public Builder setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public Builder setDate(java.util.Date date) {
            this.date = date;
            return this;
        }

        public Builder setMessageType(MessageType messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder setMessageSubType(MessageSubtype messageSubType) {
            this.messageSubType = messageSubType;
            return this;
        }

        public Builder setTransactionCode(TransactionCode transactionCode) {
            this.transactionCode = transactionCode;
            return this;
        }

        public Builder setProcessingFlags(String processingFlags) {
            this.processingFlags = processingFlags;
            return this;
        }

        public Builder setResponseCode(String responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        /**
         * Builds and return the {@link SpdhHeader} with the parameter provided.
         *
         * @return a {@link SpdhHeader} built from the {@link Builder}
         */
        public SpdhHeader build() {
            // Created before validation; a failing check discards it, so only a fully validated
            // header is returned.
            SpdhHeader header = new SpdhHeader();

            // Checks run in this order and the first unset field throws, so a Builder missing both
            // stan and date reports only stan.
            if (transmissionNumber == null) {
                throw new IllegalArgumentException("transmissionNumber is mandatory and is not set");
            }

            if (terminalId == null) {
                throw new IllegalArgumentException("terminalId is mandatory and is not set");
            }

            if (stan == null) {
                throw new IllegalArgumentException("stan is mandatory and is not set");
            }

            if (date == null) {
                throw new IllegalArgumentException("date is mandatory and is not set");
            }

            if (messageType == null) {
                throw new IllegalArgumentException("messageType is mandatory and is not set");
            }

            if (messageSubType == null) {
                throw new IllegalArgumentException("messageSubType is mandatory and is not set");
            }

            if (transactionCode == null) {
                throw new IllegalArgumentException("transactionCode is mandatory and is not set");
            }

            if (processingFlags == null) {
                throw new IllegalArgumentException("processingFlags is mandatory and is not set");
            }

            // Copied without checks because both have defaults, but setDeviceType(null) or
            // setResponseCode(null) leaves null here.
            header.deviceType = deviceType;
            header.responseCode = responseCode;

            // Set mandatory fields
            header.stan = stan;
            // Unboxing is safe since the null check above has passed.
            header.transmissionNumber = transmissionNumber;
            header.terminalId = terminalId;
            header.date = date;
            header.messageType = messageType;
            header.messageSubType = messageSubType;
            header.transactionCode = transactionCode;
            header.processingFlags = processingFlags;
            return header;
        }
    }
}
