/*
 * Checked exception, created either empty or wrapping a cause.
 */
package com.telbelia.apac.wnsp.common;

public class HostException extends Exception {

    public HostException() {
        // default
    }

    public HostException(Throwable e) {
        super(e);
    }
}
