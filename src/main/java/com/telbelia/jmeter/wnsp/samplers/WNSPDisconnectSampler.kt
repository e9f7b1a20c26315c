/*
 * Closes the WNSP session held in the thread's WNSPContext. sample first clears the log4j
 * ThreadContext, then returns an error result if no context exists. Otherwise it times
 * c.disconnect, calls clearCtx and reports success. A TimedException is turned into an error
 * result that keeps the elapsed time and the cause. The tid property appears only in toString.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.jmeter.wnsp.WNSPAbstractSampler
import com.telbelia.jmeter.wnsp.util.TimedException
import com.telbelia.jmeter.wnsp.util.timedExecuted
import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.SampleResult
import org.apache.logging.log4j.ThreadContext
import org.slf4j.LoggerFactory

class WNSPDisconnectSampler : WNSPAbstractSampler() {
    val log = LoggerFactory.getLogger(WNSPDisconnectSampler::class.java)

    companion object {
        val TID = "tid"
    }

    /**
     * No default is passed, so an unset property yields the getter's empty-string fallback.
     */
    var tid: String
        get() = getPropertyAsString(TID)
        set(v) {
            setProperty(TID, v)
        }

    override fun sample(e: Entry?): SampleResult {
        // Clears log4j's per-thread map and stack for this thread before any other step.
        ThreadContext.clearAll()
        val c = ctx
        if (c == null) {
            return SampleResult.createTestSample(0).apply {
                sampleLabel = "$name: Disconnected already"
                errorCount = 1
            }
        }
        try {
            val t = timedExecuted {
                c.disconnect()
            }.first
            // Reached only if disconnect returns normally; on a TimedException clearCtx is skipped
            // and ctx stays set.
            clearCtx()
            return SampleResult.createTestSample(t).apply {
                sampleLabel = "$name: Disconnected"
                setResponseOK()
            }
        } catch (e: TimedException) {
            return SampleResult.createTestSample(e.time).apply {
                // A cause without a message shows as "null" in the label.
                sampleLabel = "$name(${e.cause?.message})"
                setResponseData(e.cause?.stackTraceToString())
                errorCount = 1
            }
        }
    }

    override fun toString(): String {
        return "WNSPDisconnect($tid)"
    }
}
