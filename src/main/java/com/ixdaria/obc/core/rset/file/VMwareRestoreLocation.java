/*
 * A RestoreLocation subtype that adds nothing; the type and path go to the parent constructor
 * unchanged.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * The location of a VMware restore (original, alternate host, or the disk files as they are).
 */
public class VMwareRestoreLocation extends RestoreLocation
{
    public VMwareRestoreLocation(int type, String path)
    {
        super(type, path);
    }
}
