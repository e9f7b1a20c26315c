/*
 * Swing editor for the update sampler with two inputs, tid and msg, which modifyTestElement copies
 * into a sampler and configure copies back when one is shown. createTestElement makes a new
 * sampler and fills it from the current fields.
 */
package com.telbelia.jmeter.wnsp.samplers

import java.awt.BorderLayout
import java.awt.Label

import javax.swing.Box
import javax.swing.JTextArea
import javax.swing.JTextField

import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

class WNSPUpdateRequestGui : AbstractSamplerGui() {

	var tid: JTextField
	var msg: JTextArea

	init {
		layout = BorderLayout()
		border = makeBorder()

		// Create main section panel
		val panel = Box.createVerticalBox()
		panel.add(makeTitlePanel())


		// TID
		panel.add(Label("tid:"))
		this.tid = JTextField().also { panel.add(it) }

		// MSG
		panel.add(Label("msg:"))
		this.msg = JTextArea(20, 80).also { it.autoscrolls = true; panel.add(it) }

		add(panel, BorderLayout.NORTH)
	}

	override fun getLabelResource(): String = "WNSP_UpdateMessage"

	/**
	 * The resource key itself is used as the displayed name, so the title reads
	 * WNSP_UpdateMessage.
	 */
	override fun getStaticLabel(): String = this.labelResource

	override fun createTestElement(): TestElement = WNSPUpdateMessageSampler().also {
		this.modifyTestElement(it)
	}

	override fun modifyTestElement(element: TestElement?) {
		super.configureTestElement(element)

		// Other element types keep only the common settings.
		if (element !is WNSPUpdateMessageSampler) return

		element.tid = this.tid.text
		element.msg = this.msg.text
	}

	override fun configure(element: TestElement?) {
		super.configure(element)

		if (element !is WNSPUpdateMessageSampler) return

		this.tid.text = element.tid
		this.msg.text = element.msg
	}

}
