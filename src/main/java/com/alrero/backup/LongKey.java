package com.alrero.backup;

/**
 * A key holding a long value.
 */
public final class LongKey implements EventNotifier {
    /**
     * The value of this key.
     */
    private long value;

    /**
     * This constructor creates a new immutable object LongKey instance.
     */
    public LongKey(long value) {
        this.value = value;
    }

    /**
     * This method returns the value of this key.
     */
    public final long getValue() {
        return this.value;
    }

    /**
     * This method returns the equality of this LongKey object against
     * another specified LongKey object instance.
     */
    public final boolean equals(Object obj) {
        try {
            // An argument of any other type fails the cast and yields false.
            LongKey key = (LongKey) obj;

            if (this.value == key.value)
                return true;

            return false;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * This method returns the low 32 bits of the value.
     */
    public final int hashCode() {
        // Equal keys hash alike. Values that differ only in the high 32 bits collide: 1 and
        // 4294967297 both give 1.
        return (int) this.value;
    }
}
