/*
 * Converts the XML in msg into a WNSP service request, sends it through the shared context
 * expecting a service response, and records the exchange as a JMeter sample. sample builds the
 * request before checking the connection, times sendReceive, and reads the result code from field
 * r of the reply parsed by parsePmg. The flow matches the SPDH sampler except that it has no MAC
 * step.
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
import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.Interruptible
import org.apache.jmeter.samplers.SampleResult
import org.slf4j.LoggerFactory

class WNSPServiceRequestMessageSampler : WNSPAbstractSampler(), Interruptible {

    val log = LoggerFactory.getLogger(WNSPServiceRequestMessageSampler::class.java)
    val wnspFactory = Xml2WnspFactory()
    private var stopOnError = false

    companion object {
        val TID = "tid"
        val MSG = "msg"
    }

    var tid: String
        get() = getPropertyAsString(TID)
        set(v) {
            setProperty(TID, v)
        }

    var msg: String
        get() = getPropertyAsString(MSG)
        set(v) {
            setProperty(MSG, v)
        }

    override fun sample(e: Entry?): SampleResult {
        // Built before the connection check, so a translation failure throws out of sample even
        // when disconnected.
        val wnspReq = translateMsg2Wnsp(msg)

        if (!isConnected()) {
            return SampleResult.createTestSample(0L).apply {
                sampleLabel = "$name: Error - disconnected"
                this.isStopThread = stopOnError
                samplerData = wnspReq.toString()
            }
        }

        try {
            val (time, resp) = timedExecuted { sendReceive(wnspReq) }
            // rc is null when the parser returns null or the reply has no r field; the sample then
            // gets neither response data nor an OK status.
            val rc: String? = resp?.getFid("r")?.data
            return SampleResult.createTestSample(time).apply {
                // The label is fixed rather than taken from name, e.g. WNSPServiceResponse(000).
                sampleLabel = "WNSPServiceResponse($rc)"
                if (rc != null) {
                    setResponseData(resp!!.toXml(), "UTF8")
                    if (rc == "000")
                        setResponseOK()
                    else
                        responseCode = rc
                }
                samplerData = wnspReq.toString()
            }
        } catch (e: TimedException) {
            log.error(e.message, e)
            return SampleResult.createTestSample(e.time).apply {
                sampleLabel = "$name(${e.cause?.message})"
                setResponseData(e.cause?.stackTraceToString())
                samplerData = wnspReq.toString()
                errorCount = 1
            }
        }
    }

    fun sendReceive(wnspReq: Message): WnspOrSpdhBody? {
        val ctx = ctx!!
        // The expected reply type is passed with the request, and the raw bytes are decoded as
        // ISO-8859-1 so each byte maps to one character.
        val resp = ctx.sendReceive(wnspReq, MessageType.SERVICE_RESPONSE)
        return Parser.parsePmg(String(resp, StandardCharsets.ISO_8859_1))
    }

    private fun translateMsg2Wnsp(msg: String): Message {
        val wnsp = wnspFactory.xml2wnsp(msg)
        val wnspData = WnspBuilder.build(wnsp)
        // The builder output is sent as UTF-8 bytes tagged SERVICE_REQUEST.
        return Message(MessageType.SERVICE_REQUEST, wnspData.toByteArray(Charsets.UTF_8))
    }

    override fun interrupt() = false

    /**
     * Uses the element name, whereas the SPDH sampler prints a fixed class name.
     */
    override fun toString() = "$name($tid)"

}
