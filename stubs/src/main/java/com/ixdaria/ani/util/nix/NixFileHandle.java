/*
 * Stand-in for the file handle of the Unix native helper NixUtil (not available on this platform).
 */
package com.ixdaria.ani.util.nix;

public final class NixFileHandle
{
    private NixFileHandle()
    {
    }
}
