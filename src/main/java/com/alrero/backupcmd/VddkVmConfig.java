/*
 * Virtual machine entity for VDDK-based backup. create returns null unless a context and VM are
 * given and the built bytes pass their check. File and disk listings additionally drop names
 * ending in .vmsn, .vmss and .vmsd on top of the parent's rules. checkVddkSupport runs a fixed
 * chain of host, library, VM and change-tracking checks, stopping at the first failure, whose
 * VddkException is rethrown unchecked. createSnapshotConfig copies this entity's listing and cache
 * into a new VmEntity.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.VirtualMachine;

public final class VddkVmConfig extends VmEntity
{
    private final static ObjectType vddkType;

    static
    {
        (new String[1])[0] = "checkpoint.vmState";
        // getType2 returns this fixed type for every instance.
        vddkType = ObjectType.VirtualMachineVddk;
    }

    private VddkVmConfig(ConnectionContext ctx, VirtualMachine vm, ListingContext listingContext)
    {
        super(ctx, vm, listingContext);
    }

    public static VddkVmConfig create(ConnectionContext context, VirtualMachine vm, ListingContext listingContext)
    {
        if ((context == null) || (vm == null))
        {
            return null;
        }
        VddkVmConfig entry = new VddkVmConfig(context, vm, listingContext);
        // An entry whose built bytes fail validation is discarded, so callers get null.
        if (!entry.isBuildBytesValid())
        {
            entry = null;
        }
        return entry;
    }

    @Override
    public final ObjectType getType2()
    {
        return vddkType;
    }

    @Override
    public final String getTypeName()
    {
        return EntityKind.VddkVm.toString();
    }

    @Override
    protected final boolean isFileExcluded(VmFile entry)
    {
        // Files ending in .vmsn or .vmss are hidden here in addition to whatever the parent
        // excludes.
        if ((entry.getName().endsWith(".vmsn")) || (entry.getName().endsWith(".vmss")) || (super.isFileExcluded(entry)))
        {
            return true;
        }
        return false;
    }

    @Override
    protected final boolean isDiskExcluded(VmFile file)
    {
        // Disk listings also drop .vmsd files on top of the parent's rules.
        if ((file.getName().endsWith(".vmsd")) || (super.isDiskExcluded(file)))
        {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isRemovable()
    {
        // VmDriveConfig builds VDDK disk info only under a removable parent, so returning true
        // enables VDDK entries for this VM's drives.
        return true;
    }

    public final VmEntity createSnapshotConfig()
    {
        try
        {
            ListingContext listingContext = ListingContext.create();
            // The listing is exported into a fresh context before the new entity is created from
            // it, and the cache is copied in only afterwards; any exception in these steps yields
            // null.
            exportTo(listingContext);
            VmEntity entry = VmEntity.create(getContext(), vm, listingContext, false);
            entry.importCache(exportCache(true));
            return entry;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public final void checkVddkSupport(boolean isLicenseChecked, boolean validateVmState)
    {
        try
        {
            // Checks run in order (OS, server version, host license, library, template, connection
            // status, raw disks, change tracking), and the first failing one's message is
            // reported.
            if (!getContext().getConnection().isVddkSupportedOs())
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (OS)");
            }
            if (!getContext().getConnection().isVddkSupportedFlag())
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (Server version)");
            }
            if (!getContext().getConnection().isVddkOk(vm.getRuntime().getHost().getVal()))
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (Server license)");
            }
            if (getContext().getConnection().getVddkLibrary() == null)
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to initialize library (VDDK)");
            }
            if (isTemplate())
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM template)");
            }
            if (!isRefreshable())
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VM is not in a valid connection status (VDDK)");
            }
            // Disk flags are refreshed before hasRawDisksFlag reads them.
            updateDiskFlags();
            if (hasRawDisksFlag())
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM raw disk)");
            }

            Boolean trackable;
            // A null capability, a null or unreadable tracking setting, or unsupported tracking
            // all report the hardware-version message; only tracking that is supported but
            // disabled gets the change-tracking message. The exception thrown inside the inner try
            // is caught there too and ends up as unsupported.
            if ((trackable = vm.getCapability().getChangeTrackingSupported()) != null)
            {
                boolean isTrackingSupported = trackable.booleanValue();
                boolean isTrackingEnabled = false;
                try
                {
                    if ((trackable = vm.getConfig().getChangeTrackingEnabled()) == null)
                    {
                        throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM hardware version)");
                    }
                    isTrackingEnabled = trackable.booleanValue();
                }
                catch (Exception e)
                {
                    isTrackingSupported = false;
                    isTrackingEnabled = false;
                }
                if (!isTrackingSupported)
                {
                    throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM hardware version)");
                }
                else if (!isTrackingEnabled)
                {
                    throw new com.ixdaria.afc.vmware.vddk.VddkException("Change tracking option is not enabled (VDDK)");
                }
            }
            else
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM hardware version)");
            }
        }
        catch (Throwable t)
        {
            // Every throwable, including the checked VddkException, propagates unchanged to the
            // caller even though the method declares no throws clause.
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
