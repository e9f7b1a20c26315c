package com.telbelia.apac.wnsp.protocol;

/**
 * Connection types that can be established.
 */
public enum WnspConnectionType {
    /**
     * Plain constants with no wire code attached to them here.
     */
    PMG,

    UPDATE,

    SERVICE
}
