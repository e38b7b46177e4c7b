/*
 * Stores the last long passed to setValue, starting at zero.
 */
package com.alrero.backupcmd;

final class LongHolder implements LongCallback
{
    long value = 0;

    LongHolder(VMHostBase host) {}

    public final void setValue(long size)
    {
        this.value = size;
    }
}
