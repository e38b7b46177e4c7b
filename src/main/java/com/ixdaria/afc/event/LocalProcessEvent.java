/*
 * The only constructor fixes the content to "LocalProcessEvent", so that is its text.
 */
package com.ixdaria.afc.event;

/** Tells the listeners of a backup set event about the local process state (LocalProcessEvent). */
public class LocalProcessEvent extends EventMessage
{
    public LocalProcessEvent()
    {
        super(null, "LocalProcessEvent");
    }
}
