/*
 * Pairs an SpdhHeader with a WnspOrSpdhBody; toString concatenates their texts, and toXml nests
 * the header XML and the body XML inside TRANSACTION and SPDH elements.
 */
package com.telbelia.apac.wnsp.protocol.spdh.proto;

import com.telbelia.apac.wnsp.protocol.WnspOrSpdhBody;

/**
 * Object representation of a SPDH message, composed by a SPDH header and a body.
 */
public final class SpdhMessage {

    private SpdhHeader header;

    private WnspOrSpdhBody body;

    public SpdhMessage(SpdhHeader header, WnspOrSpdhBody body) {
        this.header = header;
        this.body = body;
    }

    public SpdhHeader getHeader() {
        return header;
    }

    public WnspOrSpdhBody getBody() {
        return body;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SPDH message:\n");
        sb.append(header.toString());
        sb.append(body.toString());
        return sb.toString();
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<TRANSACTION>\n<SPDH>\n");
        sb.append(header.toXml()).append("\n");
        // true selects the EXTENSION wrapper; only this body part is re-indented by the
        // transformer, while the header keeps its template spacing.
        sb.append(body.toXml(true));
        return sb.append("\n</SPDH>\n</TRANSACTION>").toString();
    }
}
