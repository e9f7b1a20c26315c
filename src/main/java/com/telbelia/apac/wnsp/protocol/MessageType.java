package com.telbelia.apac.wnsp.protocol;

import com.telbelia.apac.wnsp.common.Conversions;

public enum MessageType {

    ACK((byte) 0x06),
    /**
     * Terminal does not support this MessageType. Message (Data) length is not
     * valid.
     */
    NAK((byte) 0x15),

    // Host / Terminal to Terminal / Host (Data: SVC, PMG, tlv or nothing)
    CONNECT((byte) 'C'),

    // Host / Terminal to Terminal / Host (Data: nothing)
    DISCONNECT((byte) 'D'),

    // Host to Terminal:
    // Data: coded barcode
    ELECTRONIC_TICKET((byte) 'T'),

    // Host to Terminal:
    // Data: SUB, PMG
    SYSTEM_REQUEST((byte) 'S'),

    // Terminal to Host:
    // Data: SUB, PMG
    SYSTEM_RESPONSE((byte) 'V'),

    // Host to Terminal:
    // Data: SUB, PMG
    SERVICE_REQUEST((byte) 'E'),

    // Terminal to Host:
    // Data: SUB, PMG
    SERVICE_RESPONSE((byte) 'G'),

    // Terminal / Host to Terminal / Host
    // Data: SUB, PMG
    DATABLOCK((byte) 'B'),

    // Terminal to Host
    // Data: PMG
    LOGDATA((byte) 'L'),

    // Host to Terminal or Terminal to Host
    // Data: TEXT (printable text only)
    MESSAGE((byte) 'M'),

    // Host to Terminal
    // Data: SUB, PMG
    RESPONSE((byte) 'R'),

    // Host / Terminal to Terminal / Host
    // Data: Artema objects
    ARTEMA_COMMAND((byte) 'a'),

    // Terminal / Host to Host / Terminal
    // Data: Artema object or nothing
    ARTEMA_COMMAND_RESP((byte) 'r'),

    // Host to Terminal
    // Data: PUSH
    PUSH((byte) 'p'),

    UPDATE_REQUEST((byte) 'W'),
    UPDATE_RESPONSE((byte) 'X');

    private final byte value;

    private MessageType(byte value) {
        this.value = value;
    }

    public static MessageType fromByte(byte b) {
        for (MessageType type : values()) {
            if (type.value == b) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown transaction type 0x" + Conversions.byte2hexString(b));
    }

    public byte toByte() {
        return value;
    }
}
