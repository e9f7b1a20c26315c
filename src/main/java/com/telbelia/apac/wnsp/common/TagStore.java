/*
 * HashMap from EmvTag to raw bytes. It adds a put that decodes a hex string, an Optional lookup
 * and a readable toString.
 */
package com.telbelia.apac.wnsp.common;

import com.telbelia.apac.api.emv.EmvTag;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class TagStore extends HashMap<EmvTag, byte[]> {


    public TagStore() {
    }

    public TagStore(Map<? extends EmvTag, ? extends byte[]> map) {
        super(map);
    }


    public byte[] put(EmvTag emvTag, String hexString) {
        return put(emvTag, Conversions.hexString2bytes(hexString));
    }


    public Optional<byte[]> getOptional(EmvTag tag) {
        return Optional.ofNullable(get(tag));
    }

    @Override
    public String toString() {
        // Entries appear in HashMap iteration order as lowercase hex tag = uppercase hex value. A
        // null value prints as empty text.
        return entrySet().stream().map(e -> Integer.toHexString(e.getKey().tag) + "=" + Conversions.byte2hexString(e.getValue()))
            .collect(Collectors.joining(", "));
    }
}
