package com.ixdaria.afc.microsoft;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the Hyper-V manager of a Windows Hyper-V host (WMI and its VSS writer). The host's
 * world is the folder the setting {@code com.ixdaria.afc.microsoft.hyperv.dir} names: each folder
 * a virtual machine holding its configuration and disk files (and the change lists that
 * ResilientChangeTracking reads). Without the folder, Hyper-V is not installed. There is no
 * failover cluster on this platform.
 */
public class MSHyperVMgr
{
	public static boolean debug = Boolean.getBoolean("com.ixdaria.afc.microsoft.debug");

	private final File home;

	private MSHyperVMgr(File home)
	{
		this.home = home;
	}

	public static MSHyperVMgr getInstance() throws MSVMExpt
	{
		String dir = System.getProperty("com.ixdaria.afc.microsoft.hyperv.dir");
		if (dir == null || !new File(dir).isDirectory()) throw new MSVMExpt("Microsoft Hyper-V is not installed on this platform");
		return new MSHyperVMgr(new File(dir));
	}

	public static boolean isClusterBackupSet(String version)
	{
		return false;
	}

	/** A virtual disk file of a machine, by its path. */
	public static boolean isVirtualDiskFile(String path)
	{
		return MSVMManager.isVHDFile(path);
	}

	/** The virtual machines of the host, by name. */
	public String[] getVirtualMachines()
	{
		File[] vms = home.listFiles(File::isDirectory);
		String[] names = new String[vms == null ? 0 : vms.length];
		for (int i = 0; i < names.length; i++) names[i] = vms[i].getName();
		Arrays.sort(names);
		return names;
	}

	/** The folder of a virtual machine's files. */
	public File getVirtualMachineDir(String name)
	{
		return new File(home, name);
	}
}
