/*
 * Names the platform "QNAP". PlatformFactory checks for this platform before any other.
 */
package com.ixdaria.afc.util;

/** A QNAP NAS. */
public class QnapPlatform extends Platform
{
    public String getName()
    {
        return "QNAP";
    }
}
