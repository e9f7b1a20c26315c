/*
 * Contract for a numeric response code plus one of four Type categories.
 */
package com.telbelia.apac.wnsp.common;

import java.io.Serializable;

public interface ResponseCode extends Serializable {

    int getCode();

    Type getType();

    enum Type {
        APPROVED,
        DECLINED,
        REFERRAL,
        ERROR
    }
}
