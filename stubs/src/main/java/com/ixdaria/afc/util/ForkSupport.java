/*
 * Stand-in for the Mac native fork support switch: Mac data/resource forks exist only on Mac OS,
 * so the flag is false on this platform.
 */
package com.ixdaria.afc.util;

public class ForkSupport
{
    public static final boolean enabled = false;
}
