/*
 * Turns user-written XML into a WNSP message and sends it over the base sampler's connection as
 * one JMeter sample. The request and response message types, and whether to wait for a reply, are
 * stored as test element properties. sample reads these properties and translates the XML through
 * Xml2WnspFactory and WnspBuilder. It then either only sends, or sends and parses the reply. Every
 * path, including a missing connection or a timed failure, returns a SampleResult whose sampler
 * data is the request text.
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
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WNSPAnyMessageSampler : WNSPAbstractSampler(), Interruptible {

    companion object {
        /**
         * Property keys under which the accessors below store their values in the test element.
         */
        val TID = "tid"
        val MSG = "msg"
        val REQ_TYPE = "reqType"
        val RES_TYPE = "resType"
        val WITH_RESPONSE = "withResponse"
    }

    val log: Logger = LoggerFactory.getLogger(WNSPAnyMessageSampler::class.java)

    val wnspFactory: Xml2WnspFactory = Xml2WnspFactory()

    private var stopOnError = false

    var tid: String
        get() = getPropertyAsString(TID)
        set(v) = setProperty(TID, v)

    var msg: String
        get() = getPropertyAsString(MSG)
        set(v) = setProperty(MSG, v)

    var reqType: MessageType
        get() = try {
            MessageType.valueOf(getPropertyAsString(REQ_TYPE))
        } catch (e: Exception) {
            MessageType.ACK
        }
        set(v) = setProperty(REQ_TYPE, v.name)

    var resType: MessageType
        get() = try {
            MessageType.valueOf(getPropertyAsString(RES_TYPE))
        } catch (e: Exception) {
            MessageType.ACK
        }
        set(v) = setProperty(RES_TYPE, v.name)

    var withResponse: Boolean
        get() = getPropertyAsBoolean(WITH_RESPONSE)
        set(v) = setProperty(WITH_RESPONSE, v)

    override fun sample(e: Entry?): SampleResult {
        val msg = this.msg

        // Translated before the connection check so the disconnected result can still show what
        // would have been sent.
        val wnspReq = translateMsg2Wnsp(msg)

        if (!isConnected()) {
            return SampleResult.createTestSample(0).apply {
                sampleLabel = "$name: Error - disconnected"
                isStopThread = stopOnError
                samplerData = wnspReq.toString()
            }
        }
        return try {
            if (withResponse) {
                timedExecuted { sendReceive(wnspReq) }.let { (time, resp) ->
                    val rc: String? = resp?.getFid("r")?.data
                    SampleResult.createTestSample(time).apply {
                        sampleLabel = "${name}($rc)"
                        rc?.let {
                            // resp cannot be null here, because rc was read from it.
                            setResponseData(resp!!.toXml(), "UTF8")
                            // "000" counts as success. Any other code, for example "051", is
                            // recorded as the response code without marking the sample OK.
                            if (it == "000") {
                                setResponseOK()
                            } else {
                                responseCode = rc
                            }
                        }
                        samplerData = wnspReq.toString()
                    }
                }
            } else {
                timedExecuted { ctx!!.send(wnspReq) }.let { (time, _) ->
                    SampleResult.createTestSample(time).apply {
                        sampleLabel = name
                        setResponseOK()
                        samplerData = wnspReq.toString()
                    }
                }
            }
        } catch (e1: TimedException) {
            log.error(e1.message, e1)
            SampleResult.createTestSample(e1.time).apply {
                sampleLabel = "${name}(${e1.cause?.message})"
                setResponseData(e1.cause?.stackTraceToString())
                samplerData = wnspReq.toString()
                // The timed failure keeps its elapsed time and is counted as one error, with the
                // cause's stack trace as response data.
                errorCount = 1
            }
        }
    }

    fun sendReceive(wnspReq: Message): WnspOrSpdhBody? {
        val resp = ctx!!.sendReceive(wnspReq, resType)
        // ISO-8859-1 maps each byte to one char, so the reply bytes reach the parser unchanged
        // whatever their values.
        return Parser.parsePmg(String(resp, StandardCharsets.ISO_8859_1))
    }

    private fun translateMsg2Wnsp(msg: String): Message {
        val wnsp = wnspFactory.xml2wnsp(msg)
        val wnspData = WnspBuilder.build(wnsp)
        return Message(reqType, wnspData.toByteArray(Charsets.UTF_8))
    }

    override fun interrupt(): Boolean = false

    override fun toString(): String = "$name($tid)"
}
