/*
 * Reads the region setting once, at class load. An unset or non-numeric property gives -1, which
 * turns lookup off, while 0 turns it on.
 */
package com.ixdaria.alrero;

/**
 * Where the client runs. The region id is set with the system property "alrero.region.id"
 * (the region numbers of the time-zone region table); without it no region lookup is made.
 */
public final class Environment
{
    public static final int REGION_ID = Integer.getInteger("alrero.region.id", -1);
    public static final boolean REGION_LOOKUP = REGION_ID >= 0;

    private Environment()
    {
    }
}
