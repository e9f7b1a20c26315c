/*
 * Maps each SPDH message subtype to its one-character code and back; toString writes the code, and
 * since all nine codes differ, fromString(t.toString()) returns t.
 */
package com.telbelia.apac.wnsp.protocol.spdh;

/**
 * SPDH Message subtypes
 */
public enum MessageSubtype {

    TIMEOUT_REVERSAL_ADVICE('A'), REVERSAL('C'), EMV_LOG('E'), FORCE_POST('F'), ONLINE('O'), MAC_REVERSAL('R'), STORE_AND_FORWARD('S'), TIMEOUT('T'), USER_CANCEL('U');

    private char code;

    private MessageSubtype(char code) {
        this.code = code;
    }

    /**
     * Only the first character is compared, so "Cxyz" yields REVERSAL; an empty string throws
     * StringIndexOutOfBoundsException before any comparison.
     */
    public static MessageSubtype fromString(String code) {
        for (MessageSubtype type : MessageSubtype.values()) {
            if (type.code == code.charAt(0)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported message subtype " + code);
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
