/*
 * Provides the JMeter editor panel for the electronic ticket sampler, with a one-line tid field
 * and a 20-row, 80-column msg area under the title panel. createTestElement builds a new sampler
 * and fills it through modifyTestElement, which copies the common fields and both texts into the
 * element. configure does the reverse when a saved element is shown. Both components are lateinit
 * and are assigned in the init block, so they must exist before either copy method runs.
 */
package com.telbelia.jmeter.wnsp.samplers

import java.awt.BorderLayout
import java.awt.Label
import javax.swing.Box
import javax.swing.JTextArea
import javax.swing.JTextField
import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

class WNSPETicketGui : AbstractSamplerGui() {
    lateinit var tid: JTextField
    lateinit var msg: JTextArea

    /**
     * The same key is also the static label, because getStaticLabel returns it unchanged.
     */
    override fun getLabelResource(): String {
        return "WNSP_ETicketMessage"
    }

    override fun getStaticLabel(): String {
        return getLabelResource()
    }

    override fun createTestElement(): TestElement {
        val sampler = WNSPETicketMessageSampler()
        modifyTestElement(sampler)
        return sampler
    }

    override fun modifyTestElement(element: TestElement?) {
        super.configureTestElement(element)
        if (element is WNSPETicketMessageSampler) {
            element.tid = tid.text
            element.msg = msg.text
        }
    }

    override fun configure(element: TestElement?) {
        super.configure(element)
        if (element is WNSPETicketMessageSampler) {
            tid.text = element.tid
            msg.text = element.msg
        }
    }

    init {
        layout = BorderLayout()
        border = makeBorder()
        val box = Box.createVerticalBox().also {
            it.add(makeTitlePanel())
            it.add(Label("tid:"))
            tid = JTextField().also(it::add)
            it.add(Label("msg:"))
            msg = JTextArea(20, 80).also { ta ->
                ta.autoscrolls = true
                it.add(ta)
            }
        }
        add(box, BorderLayout.NORTH)
    }
}
