/*
 * Describes one product edition to the shared product framework: a branded name, a fixed id,
 * colour, module list and feature switches, with version and URL logic inherited from ProductBase.
 * getName and getSystemName both go through getEditionName, which picks a long or short branded
 * string.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.alrero.core.Branding;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.BackupSet.Module;

import java.awt.Color;

public class AcbProduct extends ProductBase
{
	private static final Module[] modules = {
			BackupSet.FILE_MODULE, BackupSet.CLOUD_FILE_MODULE, BackupSet.SYSTEM_MODULE, BackupSet.MAPI_MAIL_MODULE,
			BackupSet.SYSTEM_STATE_MODULE};

	/**
	 * Only customized branding reads a message; otherwise, or when the message is null or blank,
	 * the built-in name is used, so the result is never empty.
	 */
	public static String getEditionName(boolean useShortName)
	{
		String editionName = "";
		if (Branding.isCustomized())
		{
			if (useShortName)
			{
				editionName = ObcRes.messages.getMessage("ACB_EDITION_NAME_SYSTEM");
			}
			else
			{
				editionName = ObcRes.messages.getMessage("ACB_EDITION_NAME");
			}
		}
		if (editionName == null || "".equals(editionName.trim()))
		{
			editionName = "IxdariaACB";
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
		return "acb";
	}

	@Override
	protected Color getColor()
	{
		return ColorUtil.fromHex("8B0F04");
	}

	@Override
	public Module[] getModules()
	{
		return modules;
	}

	/**
	 * Enabled when the enable flag is set, or else when the support and licence flags are both
	 * set; in either case the parent's own check still decides the result.
	 */
	@Override
	public boolean isEnabled()
	{
		if (AppConfig.acbEnabled)
		{
			return super.isEnabled();
		}
		else if (AppConfig.acbSupported && AppConfig.acbLicensed)
		{
			return super.isEnabled();
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean supportsRemote()
	{
		return false;
	}

	@Override
	public boolean supportsLocal()
	{
		return true;
	}

	@Override
	public boolean supportsSchedule()
	{
		return true;
	}

	@Override
	public boolean supportsMirror()
	{
		return false;
	}

	@Override
	public int getMaxSets()
	{
		return 2;
	}

	@Override
	public boolean supportsUpgrade()
	{
		return true;
	}
}
