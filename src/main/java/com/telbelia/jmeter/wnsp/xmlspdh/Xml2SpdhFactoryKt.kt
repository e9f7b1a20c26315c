@file:JvmName("Xml2SpdhFactoryKt")

package com.telbelia.jmeter.wnsp.xmlspdh

import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node

/**
 * If a name repeats, the later item wins.
 */
fun NamedNodeMap.toMap(): HashMap<String, String> {
    val map = HashMap<String, String>()
    for (i in 0 until length) {
        map[item(i).nodeName] = item(i).nodeValue
    }
    return map
}

/**
 * Only elements have attributes; other node types throw here.
 */
fun Node.str(): String {
    return attributes.toMap().toString()
}
