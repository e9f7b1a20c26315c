/*
 * Turns an XML document whose root is WNSP into a WnspOrSpdhBody of FIDs, using the same recursive
 * FID mapping as the SPDH factory. xml2wnsp parses the string with external entities and DTDs
 * disabled and reads the root's direct FID children; it logs any failure and then rethrows it. The
 * Node extensions fidName and fidData read a FID's Name and Data attributes and are used by both
 * factories.
 */
package com.telbelia.jmeter.wnsp.xmlspdh

import com.telbelia.apac.wnsp.protocol.Fid
import com.telbelia.apac.wnsp.protocol.WnspOrSpdhBody

import java.io.Serializable
import java.io.StringReader
import java.util.LinkedList

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpression
import javax.xml.xpath.XPathFactory

import org.slf4j.LoggerFactory
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

class Xml2WnspFactory : Serializable {

  fun xml2wnsp(xml: String): WnspOrSpdhBody {
    try {
      val builderFactory = DocumentBuilderFactory.newInstance()
      // external entities and DTDs are not loaded
      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val doc = builderFactory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
      return createBody(doc)
    } catch (e: Exception) {
      // Any failure, including a missing WNSP root, is logged, then the original exception is
      // rethrown.
      log.error("Error while parse xml", e)
      throw e
    }
  }

  private fun createBody(doc: Document): WnspOrSpdhBody {
    val body = WnspOrSpdhBody()
    // /WNSP is absolute, so only a root element named WNSP matches, and otherwise !! throws.
    val ext = evalNode(wnsp, doc)!!
    val fids: List<Node> = evalNodes(Companion.fids, ext)
    for (fid in fids) {
      body.addFid(createFid(fid))
    }
    return body
  }

  private fun createFid(node: Node): Fid {
    // The relative FID path selects only direct children, so each recursion level handles one
    // nesting depth.
    val subfields: List<Node> = evalNodes(fids, node)
    try {
      val id = node.fidName()
      if (subfields.isEmpty()) {
        return Fid(id, node.fidData())
      } else {
        // A FID with children carries no data of its own, and any Data attribute on it is ignored.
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


  companion object {
    val log = LoggerFactory.getLogger(Xml2SpdhFactory.javaClass)
    private val factory = XPathFactory.newInstance()

    fun String.toXpath() = factory.newXPath().compile(this)

    private fun evalNode(expression: XPathExpression, context: Node): Node? {
      return expression.evaluate(context, XPathConstants.NODE) as Node?
    }

    private fun evalNodes(expression: XPathExpression, context: Node): List<Node> {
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

    val wnsp = """/WNSP""".toXpath()
    val fids = """FID""".toXpath()
  }


}

fun Node.fidName(): Char {
    val namedItem = attributes.getNamedItem("Name")
    // Only the first character of Name is used, so Name="AB" gives 'A'. A missing or empty Name
    // throws, and createFid wraps that error with the node's attributes.
    return namedItem.textContent[0]
}

/**
 * A missing Data attribute throws when read.
 */
fun Node.fidData() = attributes.getNamedItem("Data").textContent
