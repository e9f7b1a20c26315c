/*
 * Lists SPDH transaction codes as two-digit strings, several reused under different message types,
 * each constant paired with the message type it belongs to or with null. toString writes only the
 * code, so text such as "01" alone cannot tell PREAUTHORISATION_PURCHASE from MR_CHECK; fromString
 * needs the message type as well to choose between them.
 */
package com.telbelia.apac.wnsp.protocol.spdh;

/**
 * SPDH Transaction codes.
 * <p/>
 * Note: one has to know which SPDH message type will be used for this transaction code !
 */
public enum TransactionCode {

    NORMAL_PURCHASE("00", MessageType.FINANCIAL),
    PREAUTHORISATION_PURCHASE("01", MessageType.FINANCIAL),
    MR_CHECK("01", MessageType.RECHARGING),
    PREAUTHORISATION_PURCHASE_COMPLETION("02", MessageType.FINANCIAL),
    MR_CHARGE("02", MessageType.RECHARGING),
    MAIL_OR_TELEPHONE_ORDER("03", null),
    MR_REVOKE("03", MessageType.RECHARGING),
    MERCHANDISE_RETURN("04", MessageType.FINANCIAL),
    CASH_ADVANCE("05", null),
    CARD_VERIFICATION("06", null),
    BALANCE_INQUIRY("07", MessageType.FINANCIAL),
    PURCHASE_AND_CASH("08", MessageType.FINANCIAL),
    CHECK_VERIFICATION("09", null),
    CHECK_GUARANTEE("10", null),
    PURCHASE_ADJUSTMENT("11", null),
    MERCHANDISE_RETURN_ADJUSTMENT("12", null),
    CASH_ADVANCE_ADJUSTMENT("13", null),
    CASH_BACK_ADJUSTMENT("14", null),
    CARD_ACTIVATION("15", MessageType.POINTS_TRANSACTION),
    ADDITIONAL_CARD_ACTIVATION("16", null),
    REPLENISHMENT("17", null),
    FULL_REDEMPTION("18", null),
    LOGON_REQUEST("50", null),
    LOGOFF_REQUEST("51", null),
    CLOSE_BATCH_REQUEST("60", MessageType.ADMINISTRATIVE),
    CLOSE_SHIFT_REQUEST("61", null),
    CLOSE_DAY_REQUEST("62", null),
    EMPLOYEE_SUBTOTALS_REQUEST("64", null),
    BATCH_SUBTOTALS_REQUEST("65", MessageType.ADMINISTRATIVE),
    SHIFT_SUBTOTALS_REQUEST("66", null),
    DAY_SUBTOTALS_REQUEST("67", null),
    READ_MAIL_REQUEST("70", null),
    MAIL_DELIVERED_REQUEST("71", null),
    SEND_MAIL_REQUEST("75", null),
    DOWNLOAD_REQUEST("90", null),
    HANDSHAKE_REQUEST("95", MessageType.ADMINISTRATIVE),
    KEY_CHANGE_REQUEST("96", null),
    ADVICE("98", null),
    EMV_CONFIRM("99", MessageType.CONFIRM);

    private final String code;
    private final MessageType messageType;

    private TransactionCode(String code, MessageType messageType) {
        this.code = code;
        this.messageType = messageType;
    }

    /**
     * Scans in declaration order: an entry whose code and message type both match returns at once,
     * otherwise the first code match is kept as fallback. For "01" with RECHARGING,
     * PREAUTHORISATION_PURCHASE becomes the fallback and MR_CHECK is returned; with ADMINISTRATIVE
     * nothing matches exactly and PREAUTHORISATION_PURCHASE is returned. A null messageType
     * matches entries declared with null, so "03" with null gives MAIL_OR_TELEPHONE_ORDER.
     */
    public static TransactionCode fromString(String code, MessageType messageType) {
        // Codes are shared between message types: prefer the one matching the message type
        TransactionCode fallback = null;
        for (TransactionCode tc : TransactionCode.values()) {
            if (tc.code.equals(code)) {
                if (tc.messageType == messageType) {
                    return tc;
                }
                if (fallback == null) {
                    fallback = tc;
                }
            }
        }
        if (fallback != null) {
            return fallback;
        }

        // Also reached for a null code, since equals(null) is false for every entry.
        throw new IllegalArgumentException("Unsupported transaction code " + code);
    }

    @Override
    public String toString() {
        return code;
    }
}
