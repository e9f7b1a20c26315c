package com.telbelia.apac.wnsp.protocol;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Fids are keyed by the first character of their name in a LinkedHashMap, so building, toString
 * and XML output follow insertion order.
 */
public class WnspOrSpdhBody {

    private static final Logger LOGGER = LoggerFactory.getLogger(WnspOrSpdhBody.class);

    /** Separator used in fid address between fid, sub-fid, ... */
    private static final String FIDNAME_SEPARATOR = "_";

    /** List of fid in this body */
    private final HashMap<Character, Fid> fields = new LinkedHashMap<>();

    /**
     * Adds a fid to the body
     *
     * @param fid the fid object to add
     */
    public void addFid(Fid fid) {
        // A fid whose name is already present replaces the old one and keeps the old one's place
        // in the order.
        fields.put(fid.getName(), fid);
    }

    /**
     * Gets the fid object by its name
     *
     * @param name the name of the fid to get
     * @return the fid object if present
     */
    public Fid getFid(String name) {
        // Only the first character is used, so "AB" finds fid 'A'. An empty name throws
        // StringIndexOutOfBoundsException.
        return fields.get(name.charAt(0));
    }

    /**
     * Gets the fid object by its name
     *
     * @param name the name of the fid to get
     * @return the fid object if present
     */
    public Fid getFid(Character name) {
        return fields.get(name);
    }

    /**
     * Gets a human readable text representation of the body of this WNSP/SPDH message
     *
     * @return a human readable text representation of the body of this WNSP/SPDH message
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Message body:\n");
        for (Fid field : fields.values()) {
            sb.append("  ").append(field).append("\n");
        }
        return sb.toString();
    }

    public String toXml() {
        return toXml(false);
    }

    /**
     * Gets a XML representation of the body of this WNSP/SPDH message. Pretty print is used.
     *
     * @param isSPDH true to wrap the fids in an EXTENSION element, false to wrap them in a WNSP element
     * @return a XML representation of the body of this WNSP/SPDH message
     */
    public String toXml(boolean isSPDH) {
        StringBuilder xml = new StringBuilder();
        xml.append(isSPDH ? "<EXTENSION>" : "<WNSP>").append("\n");
        for (Fid fid : fields.values()) {
            xml.append(fid.toXml()).append("\n");
        }
        xml.append(isSPDH ? "</EXTENSION>" : "</WNSP>").append("\n");

        // If parsing or transforming fails, the stack trace is printed and the unindented string
        // built above is returned instead.
        String res = xml.toString();
        try {
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = df.newDocumentBuilder();
            // The wrapper element supplies the single root that parsing needs; the fid fragments
            // must still be well-formed XML.
            Document document = db.parse(new InputSource(new StringReader(res)));

            Transformer tform = TransformerFactory.newInstance().newTransformer();
            tform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            tform.setOutputProperty(OutputKeys.INDENT, "yes");
            tform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            StringWriter stringWriter = new StringWriter();
            tform.transform(new DOMSource(document), new StreamResult(stringWriter));

            res = stringWriter.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Gets all the fid objects present in this body
     *
     * @return all the fid objects present in this body
     */
    public Collection<Fid> getFids() {
        // This is a view of the map, so fids added later show up in it.
        return fields.values();
    }

    /**
     * Gets a "sub" fid given its "full" name in fidA_fidB format
     *
     * @param subFidName the sub fid name in fidA_fidB format
     * @return the "sub" fid found
     */
    public Fid getSubFid(String subFidName) {
        // Only the first character of each token is used. For example, "B_3" looks up 'B' and then
        // '3'. A name with no "_" throws ArrayIndexOutOfBoundsException.
        String[] tokens = subFidName.split(FIDNAME_SEPARATOR);

        Fid fidN = fields.get(tokens[0].charAt(0));

        if (fidN == null) {
            return null;
        }

        return fidN.getSubfids().get(tokens[1].charAt(0));
    }

    /**
     * Gets a "sub-sub" fid given its "full" name in fidA_fidB_fidC format
     *
     * @param subSubFidName the sub fid name in fidA_fidB_fidC format
     * @return the "sub-sub" fid found
     */
    public Fid getSubSubFid(String subSubFidName) {
        // Same lookup as getSubFid with a third level. For example, "B_3_x" looks up 'B', '3',
        // then 'x'. Fewer than two "_" throws ArrayIndexOutOfBoundsException.
        String[] tokens = subSubFidName.split(FIDNAME_SEPARATOR);

        Fid fidN = fields.get(tokens[0].charAt(0));

        if (fidN == null) {
            return null;
        }

        Fid subFidN = fidN.getSubfids().get(tokens[1].charAt(0));

        if (subFidN == null) {
            return null;
        }

        return subFidN.getSubfids().get(tokens[2].charAt(0));
    }
}
