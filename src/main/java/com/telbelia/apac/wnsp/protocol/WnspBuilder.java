package com.telbelia.apac.wnsp.protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a body as separator-delimited text on three levels (fids, sub-fids, sub-sub-fids). Each
 * element is its name followed by either its data or its children, never both.
 */
public class WnspBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(WnspBuilder.class);

    /**
     * Returns the WNSP string representation of the message body. The generated string can be then added to a
     * WNSP message together with the WNSP header.
     *
     * @param body the body of the WNSP message to write out as WNSP formatted string
     * @return the WNSP string representation of the message body
     */
    public static String build(WnspOrSpdhBody body) {
        return build(body, PackageSeparators.FidsSeparators.WNSP);
    }

    /**
     * Returns the string representation of the message body. (start with separator, separated by separator, not
     * terminated by separator)
     *
     * @param body       the WnspOrSpdhBody
     * @param separators the separators to use between fids, sub-fids and sub-sub-fids
     * @return the string representation of the message body
     */
    protected static String build(WnspOrSpdhBody body, PackageSeparators.FidsSeparators separators) {
        return build(body, separators, true);
    }

    /**
     * Returns the string representation of the message body. (can either start with the separator, or only
     * consist in subsequent FIDs separated by separator)
     *
     * @param body               the WnspOrSpdhBody
     * @param separators         the separators to use between fids, sub-fids and sub-sub-fids
     * @param beginWithSeparator true if the string should begin with the fid separator
     * @return the string representation of the message body
     */
    protected static String build(WnspOrSpdhBody body, PackageSeparators.FidsSeparators separators,
            boolean beginWithSeparator) {
        StringBuilder sbuilder = new StringBuilder();
        boolean first = true;

        // Null fids are skipped with no separator, so they leave no gap. Output order follows the
        // body's iteration order.
        for (Fid fid : body.getFids()) {
            if (fid != null) {
                // A separator goes before every written fid except the first when
                // beginWithSeparator is false. With separator '|' and fids A, B: true gives
                // "|A..|B..", false gives "A..|B..".
                if (!first || beginWithSeparator) {
                    sbuilder.append(separators.fidSeparator);
                }
                sbuilder.append(buildFid(fid, separators));
                first = false;
            }
        }

        return sbuilder.toString();
    }

    private static String buildFid(Fid fid, PackageSeparators.FidsSeparators separators) {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append(fid.getName());

        // A composed fid writes only its name and its children; its own data is not written.
        if (fid.isComposed()) {
            for (Fid subFid : fid.getSubfids().values()) {
                if (subFid != null) {
                    sbuilder.append(separators.subfidSeparator);
                    sbuilder.append(buildSubFid(subFid, separators));
                }
            }
        } else {
            sbuilder.append(fid.getData());
        }

        return sbuilder.toString();
    }

    private static String buildSubFid(Fid fid, PackageSeparators.FidsSeparators separators) {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append(fid.getName());

        if (fid.isComposed()) {
            for (Fid subFid : fid.getSubfids().values()) {
                if (subFid != null) {
                    sbuilder.append(separators.subsubfidSeparator);
                    sbuilder.append(buildSubSubFid(subFid));
                }
            }
        } else {
            sbuilder.append(fid.getData());
        }

        return sbuilder.toString();
    }

    /**
     * This is the deepest level: only name and data are written, and any children of this fid are
     * ignored.
     */
    private static String buildSubSubFid(Fid fid) {
        return fid.getName() + fid.getData();
    }
}
