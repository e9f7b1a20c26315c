/*
 * Swing editor for the check-version sampler, with a tid field and a message area under the
 * standard title panel. createTestElement builds a sampler and fills it through modifyTestElement.
 * configure copies a sampler's stored tid and msg back into the fields.
 */
package com.telbelia.jmeter.wnsp.samplers

import java.awt.BorderLayout
import java.awt.Label

import javax.swing.Box
import javax.swing.JTextArea
import javax.swing.JTextField

import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

class WNSPCheckVersionGui : AbstractSamplerGui() {

    override fun getLabelResource(): String = "WNSP_CheckVersionMessage"

    /**
     * The label resource key itself is shown as the label, not a looked-up translation.
     */
    override fun getStaticLabel(): String = labelResource

    override fun createTestElement(): TestElement = WNSPCheckVersionMessageSampler().apply {
        modifyTestElement(this)
    }

    override fun modifyTestElement(element: TestElement?) {
        super.configureTestElement(element)
        // An element of any other type gets only the base fields written by configureTestElement.
        if (element is WNSPCheckVersionMessageSampler) {
            element.tid = tid.text
            element.msg = msg.text
        }
    }

    override fun configure(element: TestElement?) {
        super.configure(element)
        if (element is WNSPCheckVersionMessageSampler) {
            tid.text = element.tid
            msg.text = element.msg
        }
    }

    lateinit var tid: JTextField
    lateinit var msg: JTextArea

    init {
        layout = BorderLayout()
        this.border = makeBorder()
        Box.createVerticalBox().let {
            it.add(makeTitlePanel())

            it.add(Label("tid:"))
            tid = JTextField()
            it.add(tid)

            it.add(Label("msg:"))
            msg = JTextArea(20, 80)
            msg.autoscrolls = true
            it.add(msg)

            add(it, BorderLayout.NORTH)
        }
    }
}
