/*
 * The only constructor fixes the content to "SetLocalProcessEvent", so that is its text.
 */
package com.ixdaria.afc.event;

/** Tells the listeners of a backup set event about the local process state (SetLocalProcessEvent). */
public class SetLocalProcessEvent extends EventMessage
{
    public SetLocalProcessEvent()
    {
        super(null, "SetLocalProcessEvent");
    }
}
