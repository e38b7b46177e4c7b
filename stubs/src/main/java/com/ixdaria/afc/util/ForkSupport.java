/*
 * Stand-in for the Mac native helper's fork support: Mac data/resource forks exist only on Mac OS,
 * so the flag is false and setting a fork size throws on this platform. MacFileUtil and
 * LocationUtil are the same helper under further names.
 */
package com.ixdaria.afc.util;

public class ForkSupport
{
    public static final boolean enabled = false;

    public void setFork(String path, long size)
    {
        throw new UnsupportedOperationException("[ForkSupport.setFork] Mac forks are not available on this platform");
    }
}
