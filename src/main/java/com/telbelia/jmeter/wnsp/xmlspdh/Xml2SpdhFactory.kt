/*
 * Turns an XML document into an SpdhMessage made of two parts: a 48-character header built from
 * /TRANSACTION/SPDH/HEADER/HDR elements and parsed by Parser.parseSpdhHeader, and a body of FID
 * elements read from /TRANSACTION/SPDH/EXTENSION. xml2spdh parses the string to a DOM, then builds
 * the header before the body. The XPath expressions are compiled once in the companion and shared
 * by all instances. A FID element that has FID children becomes a container, and any other FID
 * carries its Data attribute. The NamedNodeMap and Node extensions format a node's attributes for
 * error messages.
 */
package com.telbelia.jmeter.wnsp.xmlspdh

import com.telbelia.apac.wnsp.protocol.Fid
import com.telbelia.apac.wnsp.protocol.Parser
import com.telbelia.apac.wnsp.protocol.WnspOrSpdhBody
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhHeader
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhMessage

import java.io.Serializable
import java.io.StringReader
import java.util.LinkedList

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpression
import javax.xml.xpath.XPathFactory

import org.slf4j.LoggerFactory
import org.w3c.dom.Document
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

class Xml2SpdhFactory : Serializable {

  fun xml2spdh(xml: String): SpdhMessage {
    val builderFactory = DocumentBuilderFactory.newInstance()
    // external entities and DTDs are not loaded
    builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    // Parser errors propagate unchanged, and nothing is logged here.
    val doc = builderFactory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
    val header = createHeader(doc)
    val body = createBody(doc)
    return SpdhMessage(header, body)
  }

  private fun createBody(doc: Document): WnspOrSpdhBody {
    val body = WnspOrSpdhBody()
    // A document without an EXTENSION element fails here with a NullPointerException, while an
    // empty EXTENSION yields an empty body.
    val ext = evalNode(extension, doc)!!
    val fids: List<Node> = evalNodes(Companion.fids, ext)
    for (fid in fids) {
      body.addFid(createFid(fid))
    }
    return body
  }

  private fun createFid(node: Node): Fid {
    // The child lookup runs outside the try, and a failure inside a recursive call is wrapped
    // again at each enclosing level.
    val subfields: List<Node> = evalNodes(Xml2WnspFactory.fids, node)
    try {
      val id = node.fidName()
      if (subfields.isEmpty()) {
        return Fid(id, node.fidData())
      } else {
        val owner = Fid(id, null)
        for (subnode in subfields) {
          owner.addSubFid(createFid(subnode))
        }
        return owner
      }
    } catch (e: Exception) {
      throw IllegalArgumentException("Error parsing " + node.str(), e)
    }
  }

  private fun createHeader(doc: Document): SpdhHeader {
    val headerChars = CharArray(48)
    for (index in 0..47) {
      headerChars[index] = ' '
    }
    // each HDR names a 1-based position ("5") or an inclusive range ("3-10") of the header
    for (node in evalNodes(hdr, doc)) {
      val name = node.attributes.getNamedItem("Name").nodeValue
      val data = node.attributes.getNamedItem("Data").nodeValue
      // Converts to 0-based indexes, so "3-10" becomes [2, 9]. A position outside 1..48, a
      // non-numeric name, or an empty Data for a single position throws.
      val indexes = name.split("-").map { s -> s.toInt() - 1 }
      if (indexes.size == 1) {
        headerChars[indexes[0]] = data[0]
      } else {
        // Copies Data left to right and stops when it runs out, so "3-10" with "ABC" fills
        // positions 3-5 and leaves 6-10 as spaces; extra Data characters are dropped.
        var ii = 0
        for (i in indexes[0]..indexes[1]) {
          if (ii < data.length) {
            headerChars[i] = data[ii++]
          }
        }
      }
    }
    try {
      return Parser.parseSpdhHeader(String(headerChars))
    } catch (e: Exception) {
      // The assembled header is logged before rethrowing, so the rejected layout can be seen.
      log.error("Created header " + String(headerChars) + " failed", e)
      throw e
    }
  }


  companion object {
    val log = LoggerFactory.getLogger(Xml2SpdhFactory::class.java)
    private val factory = XPathFactory.newInstance()

    fun String.toXpath() = factory.newXPath().compile(this)

    private fun evalNode(expression: XPathExpression, context: Node): Node? {
      return expression.evaluate(context, XPathConstants.NODE) as Node?
    }

    private fun evalNodes(expression: XPathExpression, context: Node): List<Node> {
      // Copies the live NodeList into a list in document order.
      val list = expression.evaluate(context, XPathConstants.NODESET) as NodeList
      val result: MutableList<Node> = LinkedList()
      var i = 0
      val length = list.length
      while (i < length) {
        result.add(list.item(i))
        i++
      }
      return result
    }

    val hdr = """/TRANSACTION/SPDH/HEADER/HDR""".toXpath()
    val extension = """/TRANSACTION/SPDH/EXTENSION""".toXpath()
    val fids = """FID""".toXpath()
  }


}

fun NamedNodeMap.toMap(): HashMap<String, String> {
    val map = HashMap<String, String>()
    for (i in 0 until length) {
        map[item(i).nodeName] = item(i).nodeValue
    }
    return map
}

/**
 * Renders a node's attributes as a map string for error messages; attribute order in the output is
 * not fixed.
 */
fun Node.str(): String {
    return attributes.toMap().toString()
}
