/*
 * Wraps a failed call's exception together with the call's elapsed time.
 */
package com.telbelia.jmeter.wnsp.util

class TimedException(val time: Long, original: Exception) : Exception("Wrapper", original)
