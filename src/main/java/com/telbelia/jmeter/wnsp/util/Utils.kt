/*
 * Helpers for hex and big-endian byte conversion, regex-based masking, timing a call, and logging
 * whose messages are built only when the level is enabled.
 */
package com.telbelia.jmeter.wnsp.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private inline fun hexDigitValue(d: Char): Int = Character.digit(d, 16)

inline fun removeWhites(s: String): String {
	// Only spaces and newlines are removed; tabs and carriage returns stay.
	return s.filterNot { it == ' ' || it == '\n' }
}

fun hexStringToBytes(hexStr: String): ByteArray {
	if (hexStr.length % 2 != 0)
		throw IllegalArgumentException("HexStr '$hexStr' must have even lenght")

	val output = ByteArray(hexStr.length / 2)
	// Each pair of digits gives one byte, high digit first, so 0aFF yields 0x0A, 0xFF.
	for (i in hexStr.indices step 2) {
		output[i / 2] = ((hexDigitValue(hexStr[i]) shl 4) + hexDigitValue(hexStr[i + 1])).toByte()
	}

	return output
}

fun hexString(b: ByteArray): String {
	val d = StringBuffer(b.size * 2)
	// Each byte yields two uppercase digits; for -1, (x shr 4) and 0xf is 15, giving FF.
	b.forEach { x ->
		val ho = Character.forDigit((x.toInt() shr 4) and 0xf, 16)
		val lo = Character.forDigit(x.toInt() and 0xf, 16)
		d.append(Character.toUpperCase(ho)).append(Character.toUpperCase(lo))
	}
	return d.toString()
}

fun maskRegex(r: Regex, d: String): String {
	var include = true
	// The groups after the whole match alternate: odd ones are kept and even ones have every
	// character starred, so (\d{4})(\d+)(\d{4}) turns 1234567890123456 into 1234********3456; no
	// match gives an empty string.
	return r.matchEntire(d)?.groupValues?.drop(1)?.joinToString("") { (if (include) it else ".".toRegex().replace(it, "*")).also { include = !include } }
		?: ""
}

fun intToBytes(v: Int): ByteArray {
	val rval = ByteArray(Int.SIZE_BYTES)
	// Big-endian: 258 becomes 00 00 01 02.
	rval[Int.SIZE_BYTES - 1 - 0] = ((v shr (0 * 8)) and 0xff).toByte()
	rval[Int.SIZE_BYTES - 1 - 1] = ((v shr (1 * 8)) and 0xff).toByte()
	rval[Int.SIZE_BYTES - 1 - 2] = ((v shr (2 * 8)) and 0xff).toByte()
	rval[Int.SIZE_BYTES - 1 - 3] = ((v shr (3 * 8)) and 0xff).toByte()
	return rval
}

fun String.fromHex(): ByteArray = hexStringToBytes(this)
fun ByteArray.toHexString(): String = hexString(this)

fun hexStringFromBytes(v: ByteArray): String = hexString(v)

/**
 * Measure the time that run the function
 */
@Throws(TimedException::class)
fun <T> timedExecuted(f: () -> T): Pair<Long, T> {
	val s = System.currentTimeMillis()
	// Only Exception is wrapped; an Error passes through without a time.
	try {
		val rv = f()
		return Pair(System.currentTimeMillis() - s, rv)
	} catch (e: Exception) {
		// Add, to the error, the time duration
		throw TimedException(System.currentTimeMillis() - s, e)
	}
}

// Lazy logging helpers
private val log = LoggerFactory.getLogger("com.telbelia.jmeter.wnsp")

fun jmDebug(s: String) = log.debug(s)

inline fun Logger.info(f: () -> String) {
	if (this.isInfoEnabled) this.info(f.invoke())
}

inline fun Logger.debug(f: () -> String) {
	if (this.isDebugEnabled) this.debug(f.invoke())
}

inline fun Logger.trace(f: () -> String) {
	if (this.isTraceEnabled) this.trace(f.invoke())
}
