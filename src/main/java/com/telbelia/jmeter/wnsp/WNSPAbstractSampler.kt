package com.telbelia.jmeter.wnsp

import org.apache.jmeter.samplers.AbstractSampler

abstract class WNSPAbstractSampler: AbstractSampler() {
    /**
     * Stored in JMeter thread variables, so each thread has its own context.
     */
    var ctx: WNSPContext
        get() = WNSPHelper.getCtx(threadContext)
        set(v) {
            WNSPHelper.setCtx(threadContext, v)
        }

    fun isConnected() = ctx.connection != null

    fun clearCtx() {
        WNSPHelper.clearCtx(threadContext)
    }
}
