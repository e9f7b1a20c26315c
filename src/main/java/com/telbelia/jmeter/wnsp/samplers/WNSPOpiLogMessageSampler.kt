/*
 * Sends free log text as a WNSP LOGDATA message over the connection held by the
 * WNSPAbstractSampler base. Each sample encodes tid and msg into a WNSP body, then times ctx.send
 * through timedExecuted. It yields one of three results: a zero-time error when disconnected, a
 * timed success, or a timed failure that carries the cause's stack trace. Interruption is
 * declined.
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

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream

import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.Interruptible
import org.apache.jmeter.samplers.SampleResult
import org.slf4j.LoggerFactory

class WNSPOpiLogMessageSampler : WNSPAbstractSampler(), Interruptible {
    companion object {
        /**
         * These keys hold the sampler's values as JMeter element properties.
         */
        val TID = "tid"
        val MSG = "msg"
    }
    val log = LoggerFactory.getLogger(WNSPOpiLogMessageSampler::class.java)

    /**
     * Backed by element properties rather than a field, so the GUI and saved test plans read and
     * write the same value.
     */
    var tid: String
        get() { return getPropertyAsString(TID) }
        set(v) { setProperty(TID, v) }

    var msg: String
        get() { return getPropertyAsString(MSG) }
        set(v) { setProperty(MSG, v) }

    private var stopOnError = false

    override fun sample(e: Entry?): SampleResult {
        // Built before the connection check so that even the disconnected result shows the request
        // in samplerData.
        val wnspReq = translateMsg2Wnsp(msg)
        if (!isConnected()) {
            return SampleResult.createTestSample(0).apply {
                sampleLabel = "$name: Error - disconnected"
                isStopThread = stopOnError
                samplerData = wnspReq.toString()
            }
        }

        return try {
            // Only the first component, the elapsed time, is used; the send's own return value is
            // dropped.
            val (time) = timedExecuted { ctx!!.send(wnspReq) }
            SampleResult.createTestSample(time).apply {
                sampleLabel = name
                samplerData = wnspReq.toString()
                setResponseOK()
            }
        } catch (e: TimedException) {
            log.error(e.message, e)
            SampleResult.createTestSample(e.time).apply {
                sampleLabel = "$name(${e.cause?.message})"
                setResponseData(e.cause?.stackTraceToString())
                samplerData = wnspReq.toString()
                errorCount = 1
            }
        }
    }

    // Log text is gzip-compressed and Base64-encoded into the 'D' field
    private fun translateMsg2Wnsp(msg: String): Message {
        // The fields are added as T (tid), D (compressed text) and M with the constant "P".
        val wnsp = WnspOrSpdhBody().apply {
            addFid(Fid('T', tid))
            val baos = ByteArrayOutputStream()
            // use closes the gzip stream, which writes its trailer before baos is read. Characters
            // outside ISO-8859-1 cannot be encoded and are replaced. An empty msg still yields a
            // short, non-empty gzip stream.
            GZIPOutputStream(baos).use { it.write(msg.toByteArray(Charsets.ISO_8859_1)) }
            val compressedMsg = Base64.getEncoder().encodeToString(baos.toByteArray())
            addFid(Fid('D', compressedMsg))
            addFid(Fid('M', "P"))
        }
        return Message(MessageType.LOGDATA, WnspBuilder.build(wnsp).toByteArray())
    }

    override fun toString(): String {
        return "$name($tid)"
    }

    /**
     * Returning false tells JMeter that this sampler did not stop a send in progress.
     */
    override fun interrupt(): Boolean {
        return false
    }

}
