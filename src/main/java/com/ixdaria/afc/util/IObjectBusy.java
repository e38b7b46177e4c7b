/*
 * Gives Sleeper's sleep the name waitFor and returns its result, which is false when the sleeper
 * is woken early.
 */
package com.ixdaria.afc.util;

/** A {@link Sleeper} whose sleep is called waitFor: a scheduler waits on it and is woken on changes. */
public class IObjectBusy extends Sleeper
{
    public boolean waitFor(long millis)
    {
        return sleep(millis);
    }
}
