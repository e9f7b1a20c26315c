/*
 * Immutable numeric host response code paired with a ResponseCode.Type, which is either supplied
 * by the caller or derived from the number's range.
 */
package com.telbelia.apac.wnsp.common;

import java.io.Serializable;

public final class HostResponseCode implements ResponseCode, Serializable {

    private static final long serialVersionUID = -2635829689660512737L;

    public static final int PIN_DECLINED = 201;

    public static final int FORCE_CONTACT_CARD = 551;

    public static final int WRONG_MAC = 898;

    /**
     * Backup Host Connection is set up.
     */
    public static final int SWITCH_TO_OTHER_HOST = 996;

    /**
     * Backup Host Connection is set up.
     */
    public static final int SWITCH_TO_OTHER_HOST2 = 1002;

    /**
     * Response code type, derived from the code when not given:
     * 0-10 Approved
     * 50-99 Declined
     * 100-134 Referral
     * 200-821 Error
     * anything else Declined
     */

    private final transient Type type;
    private final int code;

    /**
     * Stores the type exactly as given, with no check against the code's range.
     */
    public HostResponseCode(int rc, Type type) {
        this.code = rc;
        this.type = type;
    }

    /**
     * Ranges are checked in order, and anything unmatched becomes DECLINED, including gaps such as
     * 11-49 and everything from 822 up. So 5 gives APPROVED, 120 gives REFERRAL, 201
     * (PIN_DECLINED) and 551 give ERROR, and 898 (WRONG_MAC) and 996 give DECLINED.
     */
    public HostResponseCode(int rc) {
        this.code = rc;
        if (rc >= 0 && rc <= 10) {
            type = Type.APPROVED;
        } else if (rc >= 50 && rc <= 99) {
            type = Type.DECLINED;
        } else if (rc >= 100 && rc <= 134) {
            type = Type.REFERRAL;
        } else if (rc >= 200 && rc <= 821) {
            type = Type.ERROR;
        } else {
            type =  Type.DECLINED;
        }
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ResponseCode{" +
                "type=" + type +
                ", code=" + code +
                '}';
    }
}
