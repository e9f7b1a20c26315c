/*
 * Acts as a JMeter sampler that converts the XML text in msg into a WNSP update request, sends it
 * through the inherited connection context and turns the parsed reply into a SampleResult.
 * sample() builds the request first, then checks the connection, then runs sendReceive inside
 * timedExecuted so that failures come back as a TimedException carrying their elapsed time.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.apac.wnsp.protocol.Message
import com.telbelia.apac.wnsp.protocol.MessageType
import com.telbelia.apac.wnsp.protocol.Parser
import com.telbelia.apac.wnsp.protocol.WnspBuilder
import com.telbelia.apac.wnsp.protocol.WnspOrSpdhBody
import com.telbelia.jmeter.wnsp.WNSPAbstractSampler
import com.telbelia.jmeter.wnsp.util.TimedException
import com.telbelia.jmeter.wnsp.util.timedExecuted
import com.telbelia.jmeter.wnsp.xmlspdh.Xml2WnspFactory

import java.nio.charset.StandardCharsets

import kotlin.text.Charsets

import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.Interruptible
import org.apache.jmeter.samplers.SampleResult
import org.slf4j.LoggerFactory

class WNSPUpdateMessageSampler : WNSPAbstractSampler(), Interruptible {

	//<editor-fold desc="A few helper properties">
	companion object {
		/**
		 * JMeter property keys backing the tid and msg accessors below.
		 */
		val TID = "tid"
		val MSG = "msg"
	}

	var tid: String
		get() = this.getPropertyAsString(TID)
		set(v) = this.setProperty(TID, v)

	var msg: String
		get() = this.getPropertyAsString(MSG)
		set(v) = this.setProperty(MSG, v)

	//</editor-fold>

	private var stopOnError: Boolean = false

	val log = LoggerFactory.getLogger(WNSPUpdateMessageSampler::class.java)
	val wnspFactory = Xml2WnspFactory()

	/**
	 * The request is built before the connection check so the disconnected result can still show
	 * it; that result has zero elapsed time.
	 */
	override fun sample(e: Entry?): SampleResult {
		val wnspReq = this.translateMsg2Wnsp(this.msg)

		// Verify if connected
		if (!this.isConnected()) {
			return SampleResult.createTestSample(0L).also {
				it.sampleLabel = "$name:Error - disconnected"
				it.setStopThread(stopOnError)
				it.samplerData = "$wnspReq"
			}
		}

		try {
			val (time, resp) = timedExecuted { this.sendReceive(wnspReq) }

			return SampleResult.createTestSample(time).also {
				// The reply code comes from field r: 000 marks the sample OK, any other code
				// becomes the response code, and with no code neither response data nor OK is set.
				val rc = resp?.getFid("r")?.data
				it.sampleLabel = "$name(${rc})"

				if (rc != null) {
					it.setResponseData(resp?.toXml(), "UTF8")
					if (rc == "000") it.setResponseOK() else it.responseCode = rc
				}

				it.samplerData = "$wnspReq"
			}
		} catch (e: TimedException) {
			this.log.error(e.message, e)

			return SampleResult.createTestSample(e.time).also {
				it.sampleLabel = "$name(${e.cause?.message})"
				it.setResponseData(e.cause?.stackTraceToString())
				it.samplerData = "$wnspReq"
				it.errorCount = 1
			}
		}
	}

	fun sendReceive(wnspReq: Message): WnspOrSpdhBody? {
		// A null inherited context throws here, and timedExecuted turns that into a
		// TimedException.
		val ctx = ctx!!

		// Send message
		val resp = ctx.sendReceive(wnspReq, MessageType.UPDATE_RESPONSE)

		// Parse message
		return Parser.parsePmg(String(resp, charset = StandardCharsets.ISO_8859_1))
	}

	private fun translateMsg2Wnsp(msg: String): Message {
		val wnsp = wnspFactory.xml2wnsp(msg)
		val wnspData = WnspBuilder.build(wnsp)
		return Message(type = MessageType.UPDATE_REQUEST, body = wnspData.toByteArray(Charsets.UTF_8))
	}

	override fun interrupt(): Boolean {
		return false
	}

	override fun toString(): String {
		return "$name($tid)"
	}
}
