/*
 * Provides the Swing editor for TCPConnectSampler: IP, port, timeout, an ssl checkbox and bdk,
 * stacked vertically under the title panel. JMeter calls createTestElement or modifyTestElement to
 * copy the field contents into a sampler, and configure to copy a sampler's values back into the
 * fields.
 */
package com.telbelia.jmeter.wnsp.samplers

import java.awt.BorderLayout
import java.awt.Label
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JTextField

import org.apache.jmeter.samplers.gui.AbstractSamplerGui
import org.apache.jmeter.testelement.TestElement

class TCPConnectGui: AbstractSamplerGui() {

    var ip : JTextField
    var port : JTextField
    var timeout : JTextField
    var ssl : JCheckBox
    var bdk : JTextField

    init {
        setLayout(BorderLayout())
        setBorder(makeBorder())

        val box = Box.createVerticalBox()
        box.add(makeTitlePanel())

        box.add(Label("IP:"))
        ip = JTextField()
        box.add(ip)

        box.add(Label("port:"))
        port = JTextField()
        box.add(port)

        box.add(Label("timeout:"))
        timeout = JTextField()
        box.add(timeout)

        box.add(Label("ssl:"))
        ssl = JCheckBox()
        box.add(ssl)

        box.add(Label("bdk:"))
        bdk = JTextField()
        box.add(bdk)

        add(box, BorderLayout.NORTH)
    }

    /**
     * The same key is also returned by getStaticLabel as the displayed name.
     */
    override fun getLabelResource(): String {
        return "WNSP_TCPConnect"
    }

    override fun getStaticLabel(): String {
        return labelResource
    }

    override fun createTestElement(): TestElement {
        val tcpConnectSampler = TCPConnectSampler()
        modifyTestElement(tcpConnectSampler)
        return tcpConnectSampler
    }

    /**
     * Copies the common title-panel settings first, then the sampler-specific fields.
     */
    override fun modifyTestElement(element: TestElement?) {
        super.configureTestElement(element)

        // Other element types receive only the common settings.
        if (element is TCPConnectSampler) {
            element.ip = ip.text
            // Blank or non-numeric text falls back to a default, e.g. a port of "abc" becomes 1234
            // and an empty timeout becomes 1000.
            element.port = port.text.toIntOrNull() ?: 1234
            element.timeout = timeout.text.toLongOrNull() ?: 1000
            element.ssl = ssl.isSelected
            element.bdk = bdk.text
        }
    }

    /**
     * Does the reverse of modifyTestElement, so the numeric defaults show up as text once a
     * sampler is loaded.
     */
    override fun configure(element: TestElement?) {
        super.configure(element)

        if (element is TCPConnectSampler) {
            ip.text = element.ip
            port.text = element.port.toString()
            timeout.text = element.timeout.toString()
            ssl.isSelected = element.ssl
            bdk.text = element.bdk
        }
    }

    companion object {
        /**
         * Prints once, when the class is first initialized.
         */
        init {
            println("TCPConnectGui")
        }
    }
}
