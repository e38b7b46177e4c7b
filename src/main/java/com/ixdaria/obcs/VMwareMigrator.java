/*
 * Moves a VM's files into a folder named after the VM under the target of its host's VDDK session.
 * It checks the host, the source listing and the target folder, then runs a copy pass and a delete
 * pass over the same listing. Every failure raises an IOException whose message is a key, a colon
 * and a detail.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.vmware.VirtualMachine;
import com.ixdaria.afc.vmware.VmContext;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.ixdaria.obc.core.rset.file.RestoreOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Migrates a VM that runs directly from its backup onto its host's datastore (reached through
 * the host's VDDK session): its files are moved from the folder it runs from into a folder of
 * its name under the target. Errors are raised as "KEY:detail" for VMwareErrorTranslator.
 */
public final class VMwareMigrator
{
	private VMwareMigrator()
	{
	}

	public static void migrate(VirtualMachine vm, RestoreOptions options, MigrateConfig config, MigrateTarget target, String language) throws IOException
	{
		// Only a host that is a VmContext has a VDDK session; any other host, or null, is refused.
		if (!(vm.getHost() instanceof VmContext))
		{
			throw new IOException("VMWARE_HOST_NOT_CONNECTED:" + vm.getName());
		}
		VddkSession session = ((VmContext) vm.getHost()).getVddkSession();
		File from = vm.getFolder();
		// listFiles gives null when the folder is missing or is not a directory, which is reported
		// as VM_NOT_FOUND; the listing is taken once and both passes use it.
		File[] files = from.listFiles();
		if (files == null)
		{
			throw new IOException("VM_NOT_FOUND:" + from.getPath());
		}
		File to = session.getDiskFile(target.getDestination(), vm.getName());
		// This check runs before mkdirs, so the folder created below never counts as an existing
		// VM; with overwrite set, an existing folder is reused.
		if (to.exists() && !target.isOverwrite())
		{
			throw new IOException("VM_ALREADY_EXISTS:" + to.getPath());
		}
		if (!to.isDirectory() && !to.mkdirs())
		{
			throw new IOException("CANNOT_CREATE_DIRECTORY:" + to.getPath());
		}
		// All files are copied before any is removed, so a failed copy leaves the VM running
		// where it was.
		for (File f : files)
		{
			options.setStatus(f.getName());
			// REPLACE_EXISTING lets an overwrite replace files already in the target folder;
			// COPY_ATTRIBUTES carries their times over.
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		for (File f : files)
		{
			Files.delete(f.toPath());
		}
		// The source folder goes last, because Files.delete refuses a directory that still holds
		// entries.
		Files.delete(from.toPath());
	}
}
