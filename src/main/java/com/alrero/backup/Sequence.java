package com.alrero.backup;

/**
 * A thread-safe counter that hands out increasing numbers starting at zero by default.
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
     * This constructor creates a new Sequence object; the sequence starts at the
     * given value.
     */
    public Sequence(int value) {
        // The first number handed out is the given value.
        this.value = value;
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
