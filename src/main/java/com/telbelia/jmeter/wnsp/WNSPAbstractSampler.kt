package com.telbelia.jmeter.wnsp

import com.telbelia.jmeter.wnsp.util.NoWNSPContextFound
import org.apache.jmeter.samplers.AbstractSampler

abstract class WNSPAbstractSampler: AbstractSampler() {
    /**
     * Stored in JMeter thread variables, so each thread has its own context; null when the thread
     * holds none.
     */
    var ctx: WNSPContext?
        get() = try { WNSPHelper.getCtx(threadContext) } catch (e: NoWNSPContextFound) { null }
        set(v) {
            WNSPHelper.setCtx(threadContext, v)
        }

    fun isConnected() = ctx?.connection != null

    fun clearCtx() {
        WNSPHelper.clearCtx(threadContext)
    }
}
