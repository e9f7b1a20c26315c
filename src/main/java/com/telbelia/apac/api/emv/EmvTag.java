package com.telbelia.apac.api.emv;

/**
 * An EMV tag number; two tags with the same number are equal, so it can key a map.
 */
public final class EmvTag {

    public final int tag;

    public EmvTag(int tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmvTag && ((EmvTag) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }
}
