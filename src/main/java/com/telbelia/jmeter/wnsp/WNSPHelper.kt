/*
 * Stores and reads a WNSPContext in a JMeter thread's variables under the key "ctx", so each
 * thread sees only its own.
 */
package com.telbelia.jmeter.wnsp

import com.telbelia.jmeter.wnsp.util.NoWNSPContextFound
import org.apache.jmeter.threads.JMeterContext

object WNSPHelper {
    public val CONTEXT_VAR = "ctx"

    /**
     * Throws NoWNSPContextFound when the variable is absent or was cleared to null.
     */
    fun getCtx(threadContext: JMeterContext) : WNSPContext {
        return threadContext.variables.getObject(CONTEXT_VAR) as WNSPContext?
                ?: throw NoWNSPContextFound()
    }

    fun setCtx(threadContext: JMeterContext, ctx: WNSPContext?) {
        threadContext.variables.putObject(CONTEXT_VAR, ctx)
    }

    fun clearCtx(threadContext: JMeterContext) {
        threadContext.variables.putObject(CONTEXT_VAR, null)
    }
}
