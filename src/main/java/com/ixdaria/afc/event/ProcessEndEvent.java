/*
 * The only constructor fixes the content to "ProcessEndEvent", so that is its text.
 */
package com.ixdaria.afc.event;

/** Tells the listeners of a backup set event about the local process state (ProcessEndEvent). */
public class ProcessEndEvent extends EventMessage
{
    public ProcessEndEvent()
    {
        super(null, "ProcessEndEvent");
    }
}
