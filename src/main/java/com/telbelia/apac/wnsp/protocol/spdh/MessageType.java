/*
 * Maps the five SPDH message types to distinct one-character codes; toString writes the code and
 * fromString reads it back by first character alone, throwing IllegalArgumentException when no
 * constant uses it.
 */
package com.telbelia.apac.wnsp.protocol.spdh;

/**
 * SPDH Message types
 */
public enum MessageType {

    ADMINISTRATIVE('A'), CONFIRM('C'), FINANCIAL('F'), RECHARGING('R'), POINTS_TRANSACTION('B');

    private char code;

    private MessageType(char code) {
        this.code = code;
    }

    public static MessageType fromString(String code) {
        for (MessageType type : MessageType.values()) {
            if (type.code == code.charAt(0)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported message type " + code);
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
