/*
 * Provides a JMeter editor panel for WNSPAnyMessageSampler, with fields for tid, request and
 * response MessageType, a response flag and message text. The init block builds the widgets and
 * assigns the lateinit fields, which must be in place before JMeter calls configure or
 * modifyTestElement. modifyTestElement copies widget values into the sampler, and configure copies
 * them back.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.apac.wnsp.protocol.MessageType

import java.awt.BorderLayout
import java.awt.Label

import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JTextArea
import javax.swing.JTextField

import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

class WNSPAnyMessageGui : AbstractSamplerGui() {
    lateinit var tid: JTextField
    lateinit var msg: JTextArea
    lateinit var reqType: JComboBox<MessageType>
    lateinit var resType: JComboBox<MessageType>
    lateinit var withResponse: JCheckBox

    override fun getLabelResource() = "WNSP_AnyMessage"

    /**
     * The resource key itself is returned as the displayed name.
     */
    override fun getStaticLabel() = labelResource

    override fun createTestElement(): TestElement = WNSPAnyMessageSampler().apply {
        modifyTestElement(this)
    }

    /**
     * The safe cast means any element that is not a WNSPAnyMessageSampler gets only the base
     * configuration. The MessageType casts assume a selection exists, which the combos provide
     * whenever the enum has constants.
     */
    override fun modifyTestElement(te: TestElement?) {
        configureTestElement(te)
        (te as? WNSPAnyMessageSampler)?.let {
            it.tid = tid.text
            it.msg = msg.text
            it.reqType = reqType.selectedItem as MessageType
            it.resType = resType.selectedItem as MessageType
            it.withResponse = withResponse.isSelected
        }
    }

    override fun configure(el: TestElement?) {
        super.configure(el)
        (el as? WNSPAnyMessageSampler)?.let {
            tid.text = it.tid
            msg.text = it.msg
            reqType.selectedItem = it.reqType
            resType.selectedItem = it.resType
            withResponse.isSelected = it.withResponse
        }
    }

    /**
     * Both combos list every MessageType in declaration order, so each starts with the first
     * constant selected.
     */
    init {
        layout = BorderLayout()
        border = makeBorder()
        add(Box.createVerticalBox().apply {
            add(makeTitlePanel())
            add(Label("tid:"))
            tid = JTextField()
            add(tid)
            add(Label("Request type:"))
            reqType = JComboBox<MessageType>(MessageType.values())
            add(reqType)
            add(Label("Response type:"))
            resType = JComboBox<MessageType>(MessageType.values())
            add(resType)
            add(Label("With reponse"))
            withResponse = JCheckBox()
            add(withResponse)
            add(Label("msg:"))
            msg = JTextArea(20, 80).apply {
                autoscrolls = true
            }
            add(msg)
        }, BorderLayout.NORTH)
    }

}
