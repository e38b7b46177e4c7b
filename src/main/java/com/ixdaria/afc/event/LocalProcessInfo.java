/*
 * The only constructor fixes the content to "LocalProcessInfo", so that is its text.
 */
package com.ixdaria.afc.event;

/** Tells the listeners of a backup set event about the local process state (LocalProcessInfo). */
public class LocalProcessInfo extends EventMessage
{
    public LocalProcessInfo()
    {
        super(null, "LocalProcessInfo");
    }
}
