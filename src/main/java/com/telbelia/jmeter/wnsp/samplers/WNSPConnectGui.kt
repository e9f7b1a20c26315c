/*
 * Provides the JMeter editor panel for the WNSP connect sampler, with four text fields for
 * terminal id, timeout, version and service id stacked under the standard title panel. JMeter
 * calls configure to copy a sampler's stored properties into the fields, and modifyTestElement to
 * write the fields back into a sampler. createTestElement builds a fresh WNSPConnectSampler and
 * fills it from whatever the fields hold at that moment. The companion's init calls jmDebug once,
 * when the class is first loaded.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.jmeter.wnsp.util.jmDebug
import java.awt.BorderLayout
import java.awt.Label
import javax.swing.Box
import javax.swing.JTextField
import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

@Suppress("unused")
class WNSPConnectGui : AbstractSamplerGui() {
    companion object {
        init {
            jmDebug("WNSPConnectGui")
        }
    }

    /**
     * Returned as the label resource key.
     */
    override fun getLabelResource(): String = "WNSP_Connect"
    /**
     * Shown as the element's name by returning the same text as the label resource key.
     */
    override fun getStaticLabel(): String = labelResource


    override fun createTestElement(): TestElement {
        val sampler = WNSPConnectSampler()
        modifyTestElement(sampler)
        return sampler
    }

    override fun modifyTestElement(element: TestElement?) {
        // The base name and class properties are written first, then the WNSP-specific properties
        // are written on top.
        super.configureTestElement(element)
        (element as? WNSPConnectSampler)?.apply {
            this.tid = this@WNSPConnectGui.tid.text
            // A blank or non-numeric entry is stored as 1000 instead of failing, so typing "2s"
            // saves a timeout of 1000.
            this.timeout = this@WNSPConnectGui.timeout.text.toLongOrNull() ?: 1000
            this.version = this@WNSPConnectGui.version.text
            this.serviceId = this@WNSPConnectGui.serviceId.text
        }
    }

    override fun configure(element: TestElement?) {
        super.configure(element)
        (element as? WNSPConnectSampler)?.apply {
            this@WNSPConnectGui.tid.text = this.tid
            // The sampler's getter falls back to 1000 when the property is unset, so this field is
            // never left empty after configure.
            this@WNSPConnectGui.timeout.text = this.timeout.toString()
            this@WNSPConnectGui.version.text = this.version
            this@WNSPConnectGui.serviceId.text = this.serviceId
        }
    }

    /**
     * All four fields are assigned in the init block below, which runs on construction, before
     * JMeter can call configure or modifyTestElement.
     */
    var tid: JTextField
    var timeout: JTextField
    var version: JTextField
    var serviceId: JTextField

    init {
        layout = BorderLayout()
        border = makeBorder()
        val box = Box.createVerticalBox()
        box.add(makeTitlePanel())

        box.add(Label("tid:"))
        tid = JTextField()
        box.add(tid)
        box.add(Label("timeout:"))
        timeout = JTextField()
        box.add(timeout)
        box.add(Label("version:"))
        version = JTextField()
        box.add(version)
        box.add(Label("serviceId:"))
        serviceId = JTextField()
        box.add(serviceId)
        add(box, BorderLayout.NORTH)
    }
}
