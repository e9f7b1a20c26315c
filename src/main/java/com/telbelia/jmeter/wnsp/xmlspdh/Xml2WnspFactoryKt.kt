@file:JvmName("Xml2WnspFactoryKt")

package com.telbelia.jmeter.wnsp.xmlspdh

import org.w3c.dom.Node

fun Node.fidName(): Char {
    val namedItem = attributes.getNamedItem("Name")
    // Only the first character of Name is the id; a missing or empty Name throws.
    return namedItem.textContent[0]
}

/**
 * A missing Data attribute throws; only leaf FIDs read it.
 */
fun Node.fidData() = attributes.getNamedItem("Data").textContent
