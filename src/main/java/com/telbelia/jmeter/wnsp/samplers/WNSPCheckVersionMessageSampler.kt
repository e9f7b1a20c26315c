/*
 * Sends a fixed-shape log-data message carrying the user's text as one JMeter sample, without
 * waiting for a reply. sample builds the message body from the msg property. If the base sampler
 * reports no connection, it returns an error result; otherwise it times the send. A TimedException
 * becomes a result with one error and the failure's stack trace.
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
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WNSPCheckVersionMessageSampler : WNSPAbstractSampler(), Interruptible {

    companion object {
        val TID = "tid"
        val MSG = "msg"
    }

    val log: Logger = LoggerFactory.getLogger(WNSPCheckVersionMessageSampler::class.java)

    private var stopOnError = false

    var tid: String
        get() = getPropertyAsString(TID)
        set(v) = setProperty(TID, v)

    var msg: String
        get() = getPropertyAsString(MSG)
        set(v) = setProperty(MSG, v)

    override fun sample(e: Entry?): SampleResult {
        val msg = this.msg

        // Built before the connection check so even the disconnected result shows the request.
        val wnspReq = translateMsg2Wnsp(msg)

        if (!isConnected()) {
            return SampleResult.createTestSample(0).apply {
                sampleLabel = "$name:Error - disconnected"
                isStopThread = stopOnError
                samplerData = wnspReq.toString()
            }
        }
        return try {
            timedExecuted {
                ctx!!.send(wnspReq)
            }.let { (time, _) ->
                SampleResult.createTestSample(time).apply {
                    sampleLabel = name
                    samplerData = wnspReq.toString()
                    // Success only means the send returned without a TimedException, since no
                    // reply is read.
                    setResponseOK()
                }
            }
        } catch (e1: TimedException) {
            log.error(e1.message, e1)
            SampleResult.createTestSample(e1.time).apply {
                sampleLabel = "${name}(${e1.cause?.message})"
                setResponseData(e1.cause?.stackTraceToString())
                samplerData = wnspReq.toString()
                errorCount = 1
            }
        }
    }

    private fun translateMsg2Wnsp(msg: String): Message {
        // The body has two fields: D holds the msg text as given and M is set to "s".
        val wnsp = WnspOrSpdhBody().apply {
            addFid(Fid('D', msg))
            addFid(Fid('M', "s"))
        }
        val data = WnspBuilder.build(wnsp)
        // The type is fixed to LOGDATA, and the built text is encoded as UTF-8.
        return Message(MessageType.LOGDATA, data.toByteArray(Charsets.UTF_8))
    }

    override fun interrupt(): Boolean = false

    override fun toString(): String = "$name($tid)"
}
