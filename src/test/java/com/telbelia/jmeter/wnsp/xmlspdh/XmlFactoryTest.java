/*
 * Checks the two XML readers. Xml2WnspFactory turns nested FID elements into fids with sub- and
 * sub-sub-fids. Xml2SpdhFactory places each HDR element by the character range in its Name
 * attribute and reads the EXTENSION fids into the SPDH body.
 */
package com.telbelia.jmeter.wnsp.xmlspdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbelia.apac.wnsp.protocol.WnspOrSpdhBody;
import com.telbelia.apac.wnsp.protocol.spdh.MessageSubtype;
import com.telbelia.apac.wnsp.protocol.spdh.MessageType;
import com.telbelia.apac.wnsp.protocol.spdh.TransactionCode;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhHeader;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhMessage;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class XmlFactoryTest {

    @Test
    void wnspXmlGivesNestedFids() {
        WnspOrSpdhBody body = new Xml2WnspFactory().xml2wnsp(
                "<WNSP><FID Name=\"A\" Data=\"alpha\"/>"
                        + "<FID Name=\"B\" Data=\"ignored\"><FID Name=\"1\" Data=\"one\"/>"
                        + "<FID Name=\"2\"><FID Name=\"x\" Data=\"ex\"/></FID></FID></WNSP>");

        assertEquals("alpha", body.getFid('A').getData());
        // A FID element with child FIDs becomes a composed fid, and its own Data attribute is
        // dropped, so getData gives null.
        assertNull(body.getFid('B').getData());
        assertEquals("one", body.getSubFid("B_1").getData());
        assertEquals("ex", body.getSubSubFid("B_2_x").getData());
        // Unclosed XML surfaces as the XML parser's SAXParseException, not as a wrapped exception.
        assertThrows(SAXParseException.class, () -> new Xml2WnspFactory().xml2wnsp("<WNSP>"));
    }

    @Test
    void spdhXmlPlacesHeaderByPosition() throws Exception {
        // Positions 3-4 hold the transmission number "05", 27-38 the date as yyMMddHHmmss, 39 and
        // 40 the message type and subtype, 41-42 the transaction code and 43-45 the processing
        // flags.
        SpdhMessage message = new Xml2SpdhFactory().xml2spdh("<TRANSACTION><SPDH><HEADER>"
                + "<HDR Name=\"1-2\" Data=\"9.\"/><HDR Name=\"3-4\" Data=\"05\"/>"
                + "<HDR Name=\"5-20\" Data=\"        TERM0001\"/><HDR Name=\"21-26\" Data=\"000042\"/>"
                + "<HDR Name=\"27-38\" Data=\"240305153015\"/><HDR Name=\"39\" Data=\"F\"/>"
                + "<HDR Name=\"40\" Data=\"O\"/><HDR Name=\"41-42\" Data=\"02\"/>"
                + "<HDR Name=\"43-45\" Data=\"120\"/><HDR Name=\"46-48\" Data=\"000\"/>"
                + "</HEADER><EXTENSION><FID Name=\"B\" Data=\"1000\"/>"
                + "<FID Name=\"6\"><FID Name=\"T\" Data=\"FFFF9876543210E00001\"/></FID>"
                + "</EXTENSION></SPDH></TRANSACTION>");

        SpdhHeader h = message.getHeader();
        assertEquals(5, h.getTransmissionNumber());
        assertEquals("        TERM0001", h.getTerminalId());
        assertEquals("000042", h.getStan());
        assertEquals(new SimpleDateFormat("yyMMddHHmmss").parse("240305153015"), h.getDate());
        // toXml writes the time "153015" as its own field and gives each processing flag its own
        // field. Flag 1 holds "1", the first character of "120".
        assertTrue(h.toXml().contains("Data=\"153015\"") && h.toXml().contains("flag 1\" Data=\"1\""), h.toXml());
        assertEquals(MessageType.FINANCIAL, h.getMessageType());
        assertEquals(MessageSubtype.ONLINE, h.getMessageSubType());
        // Under message type F, code "02" gives PREAUTHORISATION_PURCHASE_COMPLETION, not the
        // recharging meaning it has under RECHARGING.
        assertEquals(TransactionCode.PREAUTHORISATION_PURCHASE_COMPLETION, h.getTransactionCode());
        assertEquals("120", h.getProcessingFlags());
        assertEquals("1000", message.getBody().getFid('B').getData());
        assertEquals("FFFF9876543210E00001", message.getBody().getSubFid("6_T").getData());
    }
}
