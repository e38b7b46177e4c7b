/*
 * Describes one product edition to the shared product base: a fixed id "obm", a color, the module
 * list and feature flags, with remote, local and mirror support on and scheduling off. Its long
 * and short display names come from branding messages when branding is customized, or else from a
 * built-in default.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.alrero.core.Branding;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.BackupSet.Module;

import java.awt.Color;

public class ObmProduct extends ProductBase
{
	/**
	 * getModules returns this array as is, so its order is the order callers see.
	 */
	private static final Module[] modules = {
			BackupSet.FILE_MODULE,

			BackupSet.CLOUD_FILE_MODULE,
			BackupSet.NAS_MODULE,

			BackupSet.SYSTEM_MODULE,

			BackupSet.MSSQL_MODULE,
			BackupSet.MSSQL_VSS_MODULE,

			BackupSet.EXCHANGE_MODULE, BackupSet.MAPI_MAIL_MODULE, BackupSet.EXCHANGE_MAIL_MODULE,

			BackupSet.ORACLE_MODULE, BackupSet.MYSQL_MODULE, BackupSet.MARIADB_MODULE, BackupSet.SYSTEM_STATE_MODULE,
			BackupSet.VMWARE_MODULE,

			BackupSet.NOTES_MODULE, BackupSet.DOMINO_MODULE,

	};

	public static String getEditionName(boolean useShortName)
	{
		// Starting empty means that without customized branding the blank check below picks the
		// default name.
		String editionName = "";
		if (Branding.isCustomized())
		{
			// The short form serves getSystemName and the long form serves getName.
			if (useShortName)
			{
				editionName = ObcRes.messages.getMessage("OBM_EDITION_NAME_SYSTEM");
			}
			else
			{
				editionName = ObcRes.messages.getMessage("OBM_EDITION_NAME");
			}
		}
		// Missing or blank branding text falls back to the default name; otherwise the trimmed
		// text is used.
		if (editionName == null || "".equals(editionName.trim()))
		{
			editionName = "IxdariaOBM";
		}
		else
		{
			editionName = editionName.trim();
		}
		return editionName;
	}

	@Override
	public String getName()
	{
		return getEditionName(false);
	}

	@Override
	public String getSystemName()
	{
		return getEditionName(true);
	}

	@Override
	public String getProductId()
	{
		return "obm";
	}

	@Override
	protected Color getColor()
	{
		return ColorUtil.fromHex("0076C0");
	}

	@Override
	public Module[] getModules()
	{
		// The shared static array itself is returned, so a caller writing into it changes what
		// every later call sees.
		return modules;
	}

	@Override
	public boolean supportsRemote()
	{
		return true;
	}

	@Override
	public boolean supportsLocal()
	{
		return true;
	}

	@Override
	public boolean supportsSchedule()
	{
		// AcbProduct flips this flag and also the remote and mirror flags.
		return false;
	}

	@Override
	public boolean supportsMirror()
	{
		return true;
	}

	@Override
	public int getMaxSets()
	{
		// No practical limit on the number of sets.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean supportsUpgrade()
	{
		return true;
	}
}
