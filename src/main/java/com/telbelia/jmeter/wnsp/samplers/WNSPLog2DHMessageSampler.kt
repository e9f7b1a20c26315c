/*
 * Sends log data over the WNSP connection held by the base sampler and times the send as a JMeter
 * sample. The tid and msg properties become fields of a WNSP body, which is built into text and
 * wrapped as UTF-8 bytes in a LOGDATA message. If isConnected is false, sample returns an error
 * result without sending. If the send returns, it gives an OK result with the measured time and no
 * response data. If the send throws a TimedException, it gives a result with errorCount 1.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.apac.wnsp.protocol.Fid
import com.telbelia.apac.wnsp.protocol.Message
import com.telbelia.apac.wnsp.protocol.MessageType
import com.telbelia.apac.wnsp.protocol.WnspBuilder
import com.telbelia.apac.wnsp.protocol.WnspOrSpdhBody
import com.telbelia.jmeter.wnsp.WNSPAbstractSampler
import com.telbelia.jmeter.wnsp.util.TimedException
import com.telbelia.jmeter.wnsp.util.timedExecuted
import kotlin.text.Charsets
import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.Interruptible
import org.apache.jmeter.samplers.SampleResult
import org.slf4j.LoggerFactory

class WNSPLog2DHMessageSampler : WNSPAbstractSampler(), Interruptible {
    companion object {
        val TID = "tid"
        val MSG = "msg"
    }

    val log = LoggerFactory.getLogger(WNSPLog2DHMessageSampler::class.java)

    var tid: String
        get() = getPropertyAsString(TID)
        set(v) = setProperty(TID, v)
    var msg: String
        get() = getPropertyAsString(MSG)
        set(v) = setProperty(MSG, v)

    private var stopOnError = false

    override fun sample(e: Entry?): SampleResult {
        // Translation runs before the connection check so the request text reaches samplerData in
        // both branches. Any exception it throws propagates out of sample.
        val wnspReq = translateMsg2Wnsp(msg)
        return if (!isConnected()) {
            SampleResult.createTestSample(0L).also {
                it.sampleLabel = "$name: Error - disconnected"
                it.isStopThread = stopOnError
                it.samplerData = wnspReq.toString()
            }
        } else {
            try {
                val (time) = timedExecuted { ctx!!.send(wnspReq) }
                SampleResult.createTestSample(time).also {
                    it.sampleLabel = name
                    it.samplerData = wnspReq.toString()
                    it.setResponseOK()
                }

            } catch (e: TimedException) {
                // The elapsed time comes from the exception, so failed sends still report a
                // duration. Its cause's message is appended to the label, and its stack trace
                // becomes the response data.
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
        // The tid property goes into fid 'T' and the msg text into fid 'D'. Fids 'M', 'r' and 'X'
        // get the same fixed values on every message.
        val wnsp = WnspOrSpdhBody().also {
            it.addFid(Fid('T', tid))
            it.addFid(Fid('D', msg))
            it.addFid(Fid('M', "u"))
            it.addFid(Fid('r', "0"))
            it.addFid(Fid('X', "0"))
        }
        val wnspData = WnspBuilder.build(wnsp)
        return Message(MessageType.LOGDATA, wnspData.toByteArray(Charsets.UTF_8))
    }

    override fun toString(): String {
        return "$name($tid)"
    }

    /**
     * Returning false tells JMeter the sample was not interrupted.
     */
    override fun interrupt(): Boolean {
        return false
    }
}
