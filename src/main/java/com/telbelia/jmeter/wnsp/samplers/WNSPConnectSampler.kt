/*
 * Opens a WNSP secure session on top of a transport layer already held in the thread's
 * WNSPContext. sample refuses to run without a context and otherwise times connectWNSP.
 * connectWNSP applies the timeout to the layer, builds a SecureConnection that learns the terminal
 * id and version through a HostTerminalContext, connects to the service id and stores the
 * connection back in the context. Settings live as JMeter properties with defaults, and as a
 * ThreadListener the sampler calls WNSPHelper.clearCtx on the thread's context each time a thread
 * starts.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.apac.wnsp.protocol.HostTerminalContext
import com.telbelia.apac.wnsp.protocol.SecureConnection
import com.telbelia.jmeter.wnsp.WNSPAbstractSampler
import com.telbelia.jmeter.wnsp.WNSPContext
import com.telbelia.jmeter.wnsp.WNSPHelper
import com.telbelia.jmeter.wnsp.util.TimedException
import com.telbelia.jmeter.wnsp.util.timedExecuted
import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.SampleResult
import org.apache.jmeter.testelement.ThreadListener
import org.slf4j.LoggerFactory

class WNSPConnectSampler : WNSPAbstractSampler(), ThreadListener {

    val log = LoggerFactory.getLogger(WNSPConnectSampler::class.java)

    companion object {
        val TID = "tid"
        val TIMEOUT = "timeout"
        val VERSION = "version"
        val CONNECTION_TYPE = "connectionType"
        val SERVICEID = "serviceId"
    }

    /**
     * When the property is unset, the getter returns the literal text ${TID} as the default.
     */
    var tid: String
        get() = getPropertyAsString(TID, "\${TID}")
        set(v) {
            setProperty(TID, v)
        }

    /**
     * Unset falls back to 1000, the same value the editor stores for unparsable input.
     */
    var timeout: Long
        get() = getPropertyAsLong(TIMEOUT, 1000)
        set(v) {
            setProperty(TIMEOUT, v)
        }

    var version: String
        get() = getPropertyAsString(VERSION, "Version")
        set(v) {
            setProperty(VERSION, v)
        }

    var serviceId: String
        get() = getPropertyAsString(SERVICEID, SecureConnection.DEFAULT_CONNECTION_NAME_FOR_PMG)
        set(v) {
            setProperty(SERVICEID, v)
        }


    override fun sample(e: Entry?): SampleResult {
        val ctx: WNSPContext? = this.ctx
        // Without a context, a zero-time error result is returned rather than an exception,
        // pointing the user to the TCP connect step.
        if (ctx == null) {
            return SampleResult.createTestSample(0).apply {
                errorCount = 1
                sampleLabel = "WNSPConnect: No session"
                samplerData = "($tid,$serviceId)"
                setResponseData("Use TCP Connect to establish session")
            }
        }
        try {
            // The elapsed time is the pair's first element; a failure surfaces as TimedException,
            // which still carries the time spent, so failed samples report a duration.
            val time = timedExecuted {
                connectWNSP()
            }.first
            return SampleResult.createTestSample(time).apply {
                sampleLabel = name
                samplerData = "($tid,$serviceId)"
                setResponseOK()
            }
        } catch (e: TimedException) {
            log.error("Error in connect", e.cause)
            return SampleResult.createTestSample(e.time).apply {
                errorCount = 1
                sampleLabel = "$name: ${e.cause}"
                samplerData = "($tid,$serviceId)"
                // The wrapper's stack trace is used, and it includes the cause's trace.
                setResponseData(e.stackTraceToString(), "UTF8")
            }
        }
    }

    private fun connectWNSP() {
        // sample has just checked that ctx is non-null, so this assertion holds on that path.
        val ctx = this.ctx!!
        val layer = ctx.layer
        if (log.isDebugEnabled) {
            log.debug("connect WNSP $tid:$serviceId on $layer")
        }
        // Reads from here on, the handshake's first, wait at most this sampler's timeout.
        layer.setTimeout(timeout)

        // The anonymous context reads tid and version each time it is asked, so the connection
        // sees the property values current at that call.
        val connection = SecureConnection(layer,
            object : HostTerminalContext {
                override fun getTerminalId(): String {
                    return tid
                }
                override fun getApplicationVersion(): String {
                    return version
                }
            })
        connection.connect(serviceId)
        // The connection is stored only after connect returns; if connect throws, the context
        // keeps whatever connection it held before.
        this.ctx!!.connection = connection
    }

    override fun threadStarted() {
        log.info("Thread started")
        WNSPHelper.clearCtx(threadContext)
    }

    override fun threadFinished() {
        log.info("Thread finished $this")
    }

    override fun toString() = "$name($tid,$serviceId,$version)"
}
