/*
 * Supplies the application version and terminal id that SecureConnection puts into its connect
 * message.
 */
package com.telbelia.apac.wnsp.protocol;

public interface HostTerminalContext {

    String getApplicationVersion();

    String getTerminalId();
}
