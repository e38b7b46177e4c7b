/*
 * Gives Sleeper's sleep the name pause. It returns false when the sleeper is woken, cancelled or
 * interrupted.
 */
package com.ixdaria.afc.util;

/** A {@link Sleeper} whose sleep is called pause. */
public class Pauser extends Sleeper
{
    public boolean pause(long millis)
    {
        return sleep(millis);
    }
}
