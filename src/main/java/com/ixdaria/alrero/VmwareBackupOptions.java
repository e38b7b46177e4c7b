/*
 * Holds a VMware host built from a backup set's connection settings and offers the backup options
 * for it. The constructor creates the host through createHost, which turns every failure into an
 * undeclared throw via sneakyThrow, and then tries to load VDDK, ignoring a failure. The host
 * serves matchesBackupSet and getValue until release disconnects and clears it.
 */
package com.ixdaria.alrero;

import com.alrero.backupcmd.BackupSetContext;
import com.alrero.backupcmd.SerializationException;
import com.ixdaria.afc.vmware.IConstants;
import com.ixdaria.afc.vmware.NotInstalledLocallyException;
import com.ixdaria.afc.vmware.ProductMismatchException;
import com.ixdaria.afc.vmware.UnsupportedVersionException;
import com.ixdaria.afc.vmware.VMHost;
import com.ixdaria.afc.vmware.VddkVMHost;
import com.ixdaria.afc.vmware.VmwareException;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.List;

public class VmwareBackupOptions extends BaseSettings implements com.ixdaria.alrero.core.action.SettingsProvider
{
	private VMHost host = null;

	private static final MenuOption[] dbTypes = new MenuOption[] {
	new MenuOption("DATABASE", MessageRegistry.messages.getMessage("UI_V_BACKUP_DB_FULL_BACKUP")),
	new MenuOption("INCREMENTAL", MessageRegistry.messages.getMessage("UI_V_BACKUP_DB_INCREMENTAL_BACKUP")),
	new MenuOption("NOTDEFINED", "N/A")
	};

	private static final MenuOption[] powerOptions = new MenuOption[] {
	new MenuOption("POWEROFF", ObcRes.messages.getMessage("BTYPE_VMWARE_VM_POWER_OFF")),
	new MenuOption("SKIP", ObcRes.messages.getMessage("BTYPE_VMWARE_VM_SKIP"))
	};

	public VmwareBackupOptions(BackupSet backupSet)
	{
		this.host = createHost(backupSet);
		if (this.host instanceof VddkVMHost)
		{
			try
			{
				((VddkVMHost) this.host).loadVddk();
			}
			catch (VddkException jee)
			{
				// ignore
			}
		}
	}

	/**
	 * An unknown name leaves index 0. Database types return dbTypes before the index is used;
	 * otherwise IConstants.L_2 at that index gives no options when true and the power options when
	 * false.
	 */
	public static MenuOption[] getOptions(String val) {
		int enumIndex = 0;
		try {
			enumIndex = BackupSetContext.fromName(val).ordinal();
		}
		catch (SerializationException e) {
			// unknown type: fall back to the first type index
		}
		if (VMHost.isDatabaseType(val)) {
			return dbTypes;
		}

		return IConstants.L_2[enumIndex] ? new MenuOption[0] : powerOptions;
	}


	@Override
	public List<String> getValues(String name, String val, boolean isDB) {
		return null;
	}

	@Override
	public void release()
	{
		// Clearing the field makes a second release do nothing; getValue calls getHost().lookup,
		// so it must not be called after release.
		if (this.host != null)
		{
			this.host.disconnect();
			this.host = null;
		}
	}

	@Override
	public boolean matchesBackupSet(BackupSet backupSet)
	{
		// Stays false for a null set, a released host or any exception, including one for an
		// unknown application version.
		boolean rtnVal = false;
    	try {
    		if (backupSet != null && this.host != null) {
    			rtnVal = this.host.matches(backupSet.getVMwareHost(),
        			backupSet.getVMwareUsername(),
        			backupSet.getVMwarePassword(),
        			backupSet.getVMwarePort(),
        			backupSet.getVMwareSSHPort(),
        			BackupSetContext.fromName(backupSet.getApplicationVersion()));
    		}
    	}
    	catch (Exception e) {
    		//ignore
    	}

    	return rtnVal;
	}

	public VMHost getHost()
	{
		return this.host;
	}

	private VMHost createHost(BackupSet backupSet)
	{
		try
		{
			if ((backupSet == null))
			{
				throw new Exception("Fail to create VMware instance with invalid settings");
			}

			BackupSetContext type = BackupSetContext.fromName(backupSet.getApplicationVersion());

			try
			{
				return VMHost.create(
					backupSet.getVMwareHost(),
					backupSet.getVMwareUsername(),
					backupSet.getVMwarePassword(),
					backupSet.getVMwarePort(),
					backupSet.getVMwareSSHPort(),
					new com.ixdaria.afc.event.BackupSetEvent(),
					type);
			}
			catch (NotInstalledLocallyException ve)
			{
				throw new VmwareException("For backup of guest virtual machine in " + type.getDisplayName() + ", this must be installed directly on the computer with " + type.getDisplayName());
			}
			catch (ProductMismatchException ae)
			{
				throw new Exception("The VMware product selected does not align with the actual product that you are connecting to");
			}
			catch (UnsupportedVersionException ue)
			{
				// With a null or empty version message this reads "The version that you are using
				// is not supported"; otherwise the quoted version follows "of".
				String msg = "The version";
				String productVer = ue.getMessage();

				if(productVer != null && !"".equals(productVer))
				{
					msg += (" of \"" + productVer + "\"");
				}

				msg += " that you are using is not supported";

				throw new Exception(msg);
			}
		}
		catch (Throwable t)
		{
			// Rethrows t unchanged, checked or not, although createHost declares no exceptions;
			// the constructor passes it on the same way.
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getValue(String key) {
		return getHost().lookup(key);
	}

	/**
	 * The cast to T is erased, so t is thrown as it is; the RuntimeException return type only lets
	 * callers write throw and is never returned.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
