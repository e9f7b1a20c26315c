/*
 * Provides the JMeter editor panel for the disconnect sampler, holding a single terminal-id field.
 * configure copies the sampler's tid into the field, and modifyTestElement copies it back.
 * createTestElement builds a WNSPDisconnectSampler and fills it from the field. The field is an
 * AWT TextField pre-filled with ${TID}, so a new sampler takes that text as its tid unless edited.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.jmeter.wnsp.util.jmDebug
import java.awt.BorderLayout
import java.awt.Label
import java.awt.TextField
import javax.swing.Box
import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

@Suppress("unused")
class WNSPDisconnectGui : AbstractSamplerGui() {
    companion object {
        init {
            jmDebug("WNSPDisconnectGui")
        }
    }

    override fun getLabelResource(): String = "WNSP_Disconnect"
    override fun getStaticLabel(): String = labelResource


    override fun createTestElement(): TestElement {
        val sampler = WNSPDisconnectSampler()
        modifyTestElement(sampler)
        return sampler
    }

    override fun modifyTestElement(element: TestElement?) {
        super.configureTestElement(element)
        (element as? WNSPDisconnectSampler)?.apply {
            this.tid = this@WNSPDisconnectGui.tid.text
        }
    }

    override fun configure(element: TestElement?) {
        super.configure(element)
        (element as? WNSPDisconnectSampler)?.apply {
            this@WNSPDisconnectGui.tid.text = this.tid
        }
    }

    var tid: TextField

    init {
        layout = BorderLayout()
        border = makeBorder()
        val box = Box.createVerticalBox()
        box.add(makeTitlePanel())
        box.add(Label("tid:"))
        // Pre-filled here because the sampler's tid getter supplies no default of its own.
        tid = TextField("\${TID}")
        box.add(tid)
        add(box, BorderLayout.NORTH)
    }
}
