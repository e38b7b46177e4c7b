/*
 * Gives the delta schedules their shared key setup and class-based equality. equals() and
 * hashCode() depend only on the exact runtime class, so two schedules of the same subclass are
 * equal at this level. copyTo() and copyInto() copy nothing and return the given schedule, and
 * copyAsBase() relies on the subclass's copy().
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.Key;

/**
 * Base of the schedules that decide when an in-file delta is taken as a full file instead
 * (weekly and monthly). The subclasses hold all values.
 */
public abstract class AbstractInFileDeltaSchedule extends Key
{
    protected AbstractInFileDeltaSchedule(String context)
    {
        super(context);
        setAllowMultiple(false);
    }

    /** Equal when of the same class; the subclasses compare their values. */
    public boolean equals(Object o)
    {
        // Requires an exact class match rather than instanceof, so an instance of a further
        // subclass never equals an instance of its parent class.
        return o != null && o.getClass() == getClass();
    }

    public int hashCode()
    {
        return getClass().hashCode();
    }

    /** Copies the base values (none) into the given schedule and returns it. */
    public AbstractInFileDeltaSchedule copyTo(AbstractInFileDeltaSchedule s)
    {
        return s;
    }

    /** Same as copyTo. */
    public AbstractInFileDeltaSchedule copyInto(AbstractInFileDeltaSchedule s)
    {
        return s;
    }

    public abstract AbstractInFileDeltaSchedule copy();

    public AbstractInFileDeltaSchedule copyAsBase()
    {
        return copy();
    }
}
