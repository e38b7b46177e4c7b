/*
 * Immutable holder of a restore target's display name, stored and returned exactly as passed, null
 * included.
 */
package com.alrero.backupcmd;

/**
 * A target of a VMware restore to another place (host, datastore, folder, resource pool) by its
 * shown name.
 */
public class VMwareTarget
{
    private final String displayName;

    public VMwareTarget(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
