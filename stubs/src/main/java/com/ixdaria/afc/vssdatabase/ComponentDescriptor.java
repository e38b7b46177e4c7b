package com.ixdaria.afc.vssdatabase;

import java.util.ArrayList;

/**
 * Stand-in for the descriptor of a VSS (Volume Shadow Copy, Windows native) writer component: the
 * component document and the backup stamp the writer keeps are read by the native VSS library,
 * which does not exist on this platform, so both report unavailable.
 */
public class ComponentDescriptor
{
    private final String name;

    public ComponentDescriptor(String type, String name, String fullName, String specXml)
    {
        this.name = name;
    }

    public String getBackupStamp()
    {
        throw new UnsupportedOperationException("[ComponentDescriptor] VSS components are only available on Windows: " + name);
    }

    public ArrayList getDescriptors()
    {
        throw new UnsupportedOperationException("[ComponentDescriptor] VSS components are only available on Windows: " + name);
    }
}
