/*
 * Swing editor for the service-request sampler. createTestElement builds a
 * WNSPServiceRequestMessageSampler and fills it through modifyTestElement, and configure copies
 * the element's stored tid and msg back into the two fields.
 */
package com.telbelia.jmeter.wnsp.samplers

import java.awt.BorderLayout
import java.awt.Label
import javax.swing.Box
import javax.swing.JTextArea
import javax.swing.JTextField
import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

class WNSPServiceRequestGui : AbstractSamplerGui() {

    override fun getLabelResource() = "WNSP_ServiceRequestMessage"

    override fun getStaticLabel() = labelResource

    /**
     * Declared without initializers; the init block below assigns both.
     */
    var tid: JTextField
    var msg: JTextArea

    override fun createTestElement(): TestElement {
        return WNSPServiceRequestMessageSampler().also {
            modifyTestElement(it)
        }
    }

    override fun modifyTestElement(element: TestElement?) {
        super.configureTestElement(element)
        // Any other element type gets only the base-class configuration, and tid and msg are not
        // copied.
        if (element is WNSPServiceRequestMessageSampler) {
            element.tid = tid.text
            element.msg = msg.text
        }
    }

    override fun configure(element: TestElement?) {
        super.configure(element)
        if (element is WNSPServiceRequestMessageSampler) {
            tid.text = element.tid
            msg.text = element.msg
        }
    }

    init {
        layout = BorderLayout()
        border = makeBorder()

        val box = Box.createVerticalBox()
        box.add(makeTitlePanel())

        box.add(Label("tid:"))
        tid = JTextField()
        box.add(tid)

        box.add(Label("msg:"))
        // 20 rows by 80 columns set the area's preferred size inside the vertical box.
        msg = JTextArea(20, 80)
        msg.autoscrolls = true
        box.add(msg)

        add(box, BorderLayout.NORTH)
    }
}
