/*
 * Swing editor for the OPI log sampler: it shows a tid text field and a multi-line msg area under
 * the standard title panel. JMeter calls modifyTestElement to copy the two widgets into a
 * WNSPOpiLogMessageSampler and configure to copy them back, so saving and reloading a test plan
 * keeps tid and msg.
 */
package com.telbelia.jmeter.wnsp.samplers

import java.awt.BorderLayout
import java.awt.Label

import javax.swing.Box
import javax.swing.JTextArea
import javax.swing.JTextField

import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

class WNSPOpiLogGui : AbstractSamplerGui() {
    override fun getLabelResource() = "WNSP_OpiLogMessage"

    override fun getStaticLabel(): String = labelResource

    /**
     * A new sampler starts with whatever the widgets hold right now, not with empty properties.
     */
    override fun createTestElement(): TestElement = WNSPOpiLogMessageSampler().also { modifyTestElement(it) }

    override fun modifyTestElement(element: TestElement?) {
        // Called before the cast, so the common name and class properties are set even when the
        // element is not this sampler type.
        super.configureTestElement(element)
        (element as? WNSPOpiLogMessageSampler)?.let { e ->
            e.tid = tid.text
            e.msg = msg.text
        }
    }

    override fun configure(element: TestElement?) {
        super.configure(element)
        (element as? WNSPOpiLogMessageSampler)?.let { e ->
            tid.text = e.tid
            msg.text = e.msg
        }
    }

    /**
     * Both widgets are assigned in init while the object is built, so configure and
     * modifyTestElement can use them safely afterwards.
     */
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
        box.add(JTextArea(20, 80).also {
            it.autoscrolls = true
            msg = it
        })
        // With NORTH placement the box keeps its preferred height instead of stretching to fill
        // the panel.
        add(box, BorderLayout.NORTH)
    }

}
