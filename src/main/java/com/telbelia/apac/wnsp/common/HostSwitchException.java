/*
 * HostException subtype with only the implicit no-argument constructor, so it carries no cause.
 */
package com.telbelia.apac.wnsp.common;

public class HostSwitchException extends HostException {
}
