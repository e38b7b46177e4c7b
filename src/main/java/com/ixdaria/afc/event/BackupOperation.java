/*
 * A mutable name holder whose toString returns the name, so it can be printed directly in
 * messages.
 */
package com.ixdaria.afc.event;

/** The backup operation in progress, named after the item it works on ("" when none). */
public class BackupOperation
{
    public String name = "";

    public String toString()
    {
        return name;
    }
}
