/*
 * Reads a virtual machine's file layout and device list through the VirtualMachine object on every
 * call; nothing from them is cached. getFiles and getDisks split the layout's files by type, drop
 * excluded ones and sort them by path, while getFileList and hasRawDiskFiles look at the disk
 * devices instead. addFile keeps one VmFile per datastore path for the life of the lister.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.GeneralEvent;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Lists the files of a virtual machine from its extended file layout: the disk files (descriptors
 * and extents) apart from the other files (vmx, nvram, logs, snapshots), the files of independent
 * disks, and whether a raw disk mapping is present.
 */
public final class VmFileLister {
    private final String rootVmPath;
    private final VMHostVCenter host;
    private final VirtualMachine vm;
    private final GeneralEvent event;
    /**
     * Compared through VmFile.equals, so entries must be VmFile objects; a plain path string never
     * matches a VmFile.
     */
    private ArrayList excluded = new ArrayList();
    private final HashMap<String, VmFile> added = new HashMap<String, VmFile>();

    public VmFileLister(String rootVmPath, VMHostVCenter host, VirtualMachine vm, GeneralEvent event) {
        this.rootVmPath = rootVmPath;
        this.host = host;
        this.vm = vm;
        this.event = event;
    }

    /** Files listed in getFiles()/getDisks() only when not in this list. */
    public void setExcluded(ArrayList excluded) {
        // The given list is kept, not copied, so later changes to it affect the next listing; null
        // means no exclusions.
        this.excluded = excluded == null ? new ArrayList() : excluded;
    }

    private VirtualMachineFileLayoutExFileInfo[] layout() {
        // A VM without a file layout yields an empty array, so both listings come back empty
        // rather than failing.
        if (vm.getLayoutEx() == null || vm.getLayoutEx().getFile() == null) {
            return new VirtualMachineFileLayoutExFileInfo[0];
        }
        return vm.getLayoutEx().getFile();
    }

    private static boolean isDisk(VirtualMachineFileLayoutExFileInfo f) {
        return "diskDescriptor".equals(f.getType()) || "diskExtent".equals(f.getType());
    }

    private SortedSet list(boolean disks) {
        // A new set on each call, so callers may change it freely; files with the same path
        // collapse into one entry.
        TreeSet set = new TreeSet();
        for (VirtualMachineFileLayoutExFileInfo f : layout()) {
            VmFile file = new VmFile(f.getName());
            if (isDisk(f) == disks && !excluded.contains(file)) {
                set.add(file);
            }
        }
        return set;
    }

    /** The VM's files other than disks. */
    public SortedSet getFiles() {
        return list(false);
    }

    /** The VM's disk descriptor and extent files. */
    public SortedSet getDisks() {
        return list(true);
    }

    private VirtualDevice[] devices() {
        if (vm.getConfig() == null || vm.getConfig().getHardware() == null
                || vm.getConfig().getHardware().getDevice() == null) {
            return new VirtualDevice[0];
        }
        return vm.getConfig().getHardware().getDevice();
    }

    /** The backing files of the VM's independent disks. */
    public ArrayList getFileList() {
        ArrayList files = new ArrayList();
        for (VirtualDevice d : devices()) {
            if (d instanceof VirtualDisk && d.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                VirtualDiskFlatVer2BackingInfo b = (VirtualDiskFlatVer2BackingInfo) d.getBacking();
                // Matches any disk mode beginning "independent"; these files are neither checked
                // against the exclusions nor deduplicated.
                if (b.getDiskMode() != null && b.getDiskMode().startsWith("independent")) {
                    files.add(new VmFile(b.getFileName()));
                }
            }
        }
        return files;
    }

    public boolean hasRawDiskFiles() {
        for (VirtualDevice d : devices()) {
            if (d instanceof VirtualDisk && d.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                return true;
            }
        }
        return false;
    }

    /** The one VmFile of a device backing file (the same object for the same path). */
    public VmFile addFile(VmFileName name) {
        // The map is never cleared, so it holds every path ever added through this lister.
        VmFile file = added.get(name.getDatastorePath());
        if (file == null) {
            file = new VmFile(name.getDatastorePath());
            added.put(name.getDatastorePath(), file);
        }
        return file;
    }
}
