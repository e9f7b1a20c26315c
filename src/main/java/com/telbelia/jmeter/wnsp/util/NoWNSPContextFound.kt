/*
 * Exception with a fixed message for a missing, uninitialised WNSP context.
 */
package com.telbelia.jmeter.wnsp.util

class NoWNSPContextFound() :
	Exception("WNSPContext is not initialized, may be tcp connection failed")
