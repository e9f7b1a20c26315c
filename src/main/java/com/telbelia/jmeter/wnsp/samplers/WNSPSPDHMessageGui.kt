/*
 * Swing editor for the SPDH sampler, with the same layout and data flow as the OPI log editor.
 * modifyTestElement copies the tid field and the msg area into a WNSPSPDHMessageSampler, and
 * configure loads them back.
 */
package com.telbelia.jmeter.wnsp.samplers

import java.awt.BorderLayout
import java.awt.Label

import javax.swing.Box
import javax.swing.JTextArea
import javax.swing.JTextField

import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

class WNSPSPDHMessageGui : AbstractSamplerGui() {
    override fun getLabelResource() = "WNSP_SPDHMessage"

    override fun getStaticLabel(): String = labelResource

    /**
     * Fills the new sampler from the widgets' current contents.
     */
    override fun createTestElement(): TestElement = WNSPSPDHMessageSampler().also { modifyTestElement(it) }

    override fun modifyTestElement(element: TestElement?) {
        // Sets the shared properties even if the cast below fails.
        super.configureTestElement(element)
        (element as? WNSPSPDHMessageSampler)?.let { e ->
            e.tid = tid.text
            e.msg = msg.text
        }
    }

    override fun configure(element: TestElement?) {
        super.configure(element)
        (element as? WNSPSPDHMessageSampler)?.let { e ->
            tid.text = e.tid
            msg.text = e.msg
        }
    }

    lateinit var tid: JTextField
    lateinit var msg: JTextArea

    init {
        layout = BorderLayout()
        border = makeBorder()

        val box = Box.createVerticalBox()
        box.add(makeTitlePanel())

        box.add(Label("tid:"))
        box.add(JTextField().also { tid = it })
        box.add(Label("msg:"))
        // A 40-row area, twice the OPI editor's height; autoscrolls is not set here.
        box.add(JTextArea(40, 80).also {
            msg = it
        })
        add(box, BorderLayout.NORTH)
    }

}
