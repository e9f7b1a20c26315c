/*
 * Sends an electronic ticket message over the WNSP connection held by the base sampler and reports
 * the send as a JMeter sample. The msg property is parsed as XML into a WNSP body, built into text
 * and wrapped as UTF-8 bytes in an ELECTRONIC_TICKET message. If isConnected is false, sample
 * returns an error result without sending. If the send returns, it gives a timed OK result. If the
 * send throws a TimedException, it gives a result with errorCount 1.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.apac.wnsp.protocol.Message
import com.telbelia.apac.wnsp.protocol.MessageType
import com.telbelia.apac.wnsp.protocol.WnspBuilder
import com.telbelia.jmeter.wnsp.WNSPAbstractSampler
import com.telbelia.jmeter.wnsp.util.TimedException
import com.telbelia.jmeter.wnsp.util.timedExecuted
import com.telbelia.jmeter.wnsp.xmlspdh.Xml2WnspFactory
import kotlin.text.Charsets
import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.Interruptible
import org.apache.jmeter.samplers.SampleResult
import org.slf4j.LoggerFactory

class WNSPETicketMessageSampler : WNSPAbstractSampler(), Interruptible {
    companion object {
        /**
         * Property keys under which tid and msg are stored on the test element; the accessors
         * below read and write through them.
         */
        val TID = "tid"
        val MSG = "msg"
    }

    val log = LoggerFactory.getLogger(WNSPETicketMessageSampler::class.java)

    val wnspFactory = Xml2WnspFactory()
    var tid: String
        get() = getPropertyAsString(TID)
        set(v) = setProperty(TID, v)
    var msg: String
        get() = getPropertyAsString(MSG)
        set(v) = setProperty(MSG, v)

    private var stopOnError = false

    override fun sample(e: Entry?): SampleResult {
        // The request is built before the connection check so both branches can report it as
        // samplerData. An exception thrown while translating is not caught here and leaves sample.
        val wnspReq = translateMsg2Wnsp(msg)
        return if (!isConnected()) {
            SampleResult.createTestSample(0L).also {
                it.sampleLabel = "$name:Error - disconnected"
                it.isStopThread = stopOnError
                it.samplerData = wnspReq.toString()
            }
        } else {
            try {
                // Only the first component, the measured time, is kept, and it becomes the
                // sample's elapsed time.
                val (time) = timedExecuted { ctx!!.send(wnspReq) }
                SampleResult.createTestSample(time).also {
                    it.sampleLabel = name
                    it.setResponseData("send", "UTF8")
                    it.samplerData = wnspReq.toString()
                    it.setResponseOK()
                }

            } catch (e: TimedException) {
                // The exception carries the time spent up to the failure, so a failed send still
                // reports a duration; its cause supplies the label suffix and the response body.
                log.error(e.message, e)
                SampleResult.createTestSample(e.time).also {
                    it.sampleLabel = "$name(${e.cause?.message})"
                    it.setResponseData(e.cause?.stackTraceToString())
                    it.samplerData = wnspReq.toString()
                    it.errorCount = 1
                }

            }
        }
    }

    private fun translateMsg2Wnsp(msg: String): Message {
        val wnsp = wnspFactory.xml2wnsp(msg)
        val wnspData = WnspBuilder.build(wnsp)
        return Message(MessageType.ELECTRONIC_TICKET, wnspData.toByteArray(Charsets.UTF_8))
    }

    override fun interrupt(): Boolean {
        return false
    }

    override fun toString(): String {
        return "$name($tid)"
    }
}
