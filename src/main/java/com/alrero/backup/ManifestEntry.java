/*
 * Holds an entry's offset and length parsed with Integer.decode, which accepts decimal, 0x hex or
 * leading-zero octal strings; for example, "0x10" gives 16.
 */
package com.alrero.backup;

public final class ManifestEntry {
    private int offset = 0;
    private int length = 0;

    public ManifestEntry(String offset, String length) {
        this.offset = Integer.decode(offset).intValue();
        this.length = Integer.decode(length).intValue();
    }

    public final int getOffset() {
        return this.offset;
    }

    public final int getLength() {
        return this.length;
    }
}
