/*
 * Turns the XML held in msg into an SPDH request, signs it with a DUKPT MAC and sends it through
 * the shared context, recording the round trip as a JMeter sample. sample first calls
 * translateMsg2Wnsp. That step needs a BDK from ctx and a KSN in sub-field 6_T of the parsed
 * message to build MacCalc. Only after that is the connection checked. The reply goes through
 * sendReceive and is parsed back into an SPDH message, and its header code decides whether the
 * sample is OK.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.apac.wnsp.common.MacCalculator
import com.telbelia.apac.wnsp.protocol.Message
import com.telbelia.apac.wnsp.protocol.MessageType
import com.telbelia.apac.wnsp.protocol.Parser
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhBuilder
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhMessage
import com.telbelia.jmeter.wnsp.WNSPAbstractSampler
import com.telbelia.jmeter.wnsp.util.TimedException
import com.telbelia.jmeter.wnsp.util.hexStringToBytes
import com.telbelia.jmeter.wnsp.util.timedExecuted
import com.telbelia.jmeter.wnsp.xmlspdh.Xml2SpdhFactory
import java.nio.charset.StandardCharsets
import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.Interruptible
import org.apache.jmeter.samplers.SampleResult
import org.slf4j.LoggerFactory
import utils.DUKPT

class WNSPSPDHMessageSampler : WNSPAbstractSampler(), Interruptible {

    val log = LoggerFactory.getLogger(WNSPSPDHMessageSampler::class.java)
    val spdhFactory = Xml2SpdhFactory()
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

    /**
     * Null when there is no context or the context holds no BDK; translateMsg2Wnsp then throws at
     * bdk!!.
     */
    val bdk: String? get() = ctx?.bdk

    override fun sample(e: Entry?): SampleResult {
        if (log.isDebugEnabled)
            log.debug("Xml result:$msg")
        // Translation runs before the connection check, so malformed XML or a missing key throws
        // out of sample even while disconnected.
        val wnspReq = translateMsg2Wnsp(msg)
        if (log.isDebugEnabled)
            log.debug("Created spdh $wnspReq")
        // Do not send if disconnected
        if (!isConnected()) {
            return SampleResult.createTestSample(0L).apply {
                sampleLabel = "$name:Error - disconnected"
                this.isStopThread = stopOnError
                samplerData = wnspReq.toString()
            }
        }
        try {
            val (time, resp) = timedExecuted { sendReceive(wnspReq) }
            return SampleResult.createTestSample(time).apply {
                // The label prefers field g of the reply body and falls back to the header
                // response code when that field is absent.
                sampleLabel = "$name(${resp.body.getFid('g') ?: resp.header.responseCode})"
                setResponseData(resp.toXml(), "UTF8")
                samplerData = wnspReq.toString()
                // Only 000 marks the sample OK; any other code, e.g. 051, is copied into
                // responseCode instead.
                if (resp.header.responseCode == "000")
                    setResponseOK()
                else
                    responseCode = resp.header.responseCode
            }
        } catch (e: TimedException) {
            log.error(e.message, e)
            val stackTrace = e.cause?.stackTraceToString()
            // The elapsed time is taken from the exception, so failed round trips still report
            // their duration, and the cause's stack trace becomes the response body.
            return SampleResult.createTestSample(e.time).apply {
                sampleLabel = "$name(${e.cause?.message})"
                setResponseData(stackTrace, null)
                samplerData = wnspReq.toString()
                errorCount = 1
            }
        }
    }

    /**
     * Supplies the MAC to SpdhBuilder: it derives the IPEK from the BDK and KSN, builds a fresh
     * DUKPT on every call and converts the hex MAC to bytes.
     */
    class MacCalc(val bdk: String, val ksn: String) : MacCalculator {
        override fun calculateMacDukpt(inputData: ByteArray?): ByteArray {
            val d = DUKPT(DUKPT.getIPEK(bdk, ksn))
            val mac = d.getMAC(ksn, inputData)
            return hexStringToBytes(mac)
        }
    }

    private fun translateMsg2Wnsp(msg: String): Message {
        val spdh = spdhFactory.xml2spdh(msg)

        // The !! throws if the message has no 6_T sub-field; a present sub-field with null data is
        // only logged here and fails later at ksn!!.
        val ksn = spdh.body.getSubFid("6_T")!!.data
        if (ksn == null) log.error("KSN is null in msg:\n${spdh.body}")
        if (bdk == null) log.error("BDK is null in context:\n$ctx")
        // bdk!! is evaluated before ksn!!, so when both are missing the BDK failure is the one
        // thrown.
        val builder = SpdhBuilder(MacCalc(bdk!!, ksn!!))

        val spdhData = builder.buildAsSpdh(spdh)
        if (log.isDebugEnabled)
            log.debug("Created spdh message $spdhData")
        return Message(MessageType.MESSAGE, spdhData.toByteArray(Charsets.UTF_8))
    }

    fun sendReceive(wnspReq: Message): SpdhMessage {
        val ctx = ctx!!
        val resp = ctx.sendReceive(wnspReq)
        // Each reply byte maps to one character under ISO-8859-1 before SPDH parsing.
        return Parser.parseWithSPDH(String(resp, StandardCharsets.ISO_8859_1))
    }

    override fun interrupt() = false

    override fun toString() = "WNSPSPDHMessageSampler($tid)"

}
