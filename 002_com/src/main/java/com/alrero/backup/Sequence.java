package com.alrero.backup;

/**
 * A thread-safe counter that hands out increasing numbers starting at zero.
 */
public final class Sequence {
    /**
     * The next number to hand out.
     */
    private volatile int value;

    /**
     * This constructor creates a new Sequence object with the zero value.
     */
    public Sequence() {
        this(0);
    }

    /**
     * This constructor creates a new Sequence object; the given value is not used
     * and the sequence starts at zero.
     */
    public Sequence(int value) {
        // The argument is ignored, so every sequence starts at zero.
        this.value = 0;
    }

    /**
     * This method returns the current number and increments it.
     */
    public final synchronized int next() {
        // This is synchronized because ++ on a volatile is not atomic. The value wraps to negative
        // after Integer.MAX_VALUE.
        return this.value++;
    }
}
