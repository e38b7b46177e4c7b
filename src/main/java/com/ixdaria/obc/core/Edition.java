package com.ixdaria.obc.core;

import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.obc.core.profile.ProfileType;
import com.alrero.backupcmd.UiLanguage;

/**
 * Subclasses supply the code, the feature flags and the profile types. All remote paths are built
 * from getCode().
 */
public abstract class Edition
{

	/**
	 * Product identification code.
	 */
	public static final String PRODUCT_CODE = StringSplitter
					.replace(" o b c ", " ", "");

	/**
	 * Platform specific line separator.
	 */
	public static final String LINE_SEPARATOR = System
					.getProperty("line.separator");

	/**
	 * Factory method to get proper implementation instance for specific product
	 * code.
	 * 
	 * @param code
	 *                the case-sensitive product code.
	 */
	public static Edition forCode(String code)
	{
		// The match is exact and case-sensitive. Null, "CBP" or any other unknown code gives a
		// HomeEdition. Each call creates a new instance.
		if ("cbp".equals(code))
			return new ProEdition();
		else if ("cbl".equals(code))
			return new LiteEdition();
		else if ("cbf".equals(code))
			return new FreeEdition();
		else
			return new HomeEdition();
	}

	/**
	 * Convenient method to localize the static internal strings.
	 * 
	 * @param en
	 *                English string
	 * @param zh_CN
	 *                simplified Chinese string
	 * @param zh_TW
	 *                traditional Chinese string
	 * @return one of <code>en</code>, <code>zh_CN</code> or <code>zh_TW</code>
	 *         according to current language setting.
	 */
	protected static String localize(	String en,
										String zh_CN,
										String zh_TW)
	{
		// Any language other than these three, including null, falls back to English.
		String lang = UiLanguage.getLanguage();
		if ("en".equals(lang))
			return en;
		else if ("zh_CN".equals(lang))
			return zh_CN;
		else if ("zh_TW".equals(lang))
			return zh_TW;
		else
			return en;
	}

	/**
	 * @return human readable name of this product.
	 */
	public abstract String getEditionName();

	/**
	 * @return product code.
	 */
	public abstract String getCode();

	/**
	 * @return <code>true</code> if this product allows local backup.
	 */
	public abstract boolean allowsLocalBackup();

	/**
	 * @return <code>true</code> if this product allows restoring from another
	 *         machine.
	 */
	public abstract boolean allowsRemoteRestore();

	/**
	 * @return <code>true</code> if this product allows cloud storage.
	 */
	public abstract boolean allowsCloudStorage();

	/**
	 * @return <code>true</code> if this product allows schedule backup.
	 */
	public abstract boolean allowsSchedule();

	/**
	 * @return constant array of ProfileType implementations.
	 */
	public abstract ProfileType[] getProfiles();

	private String getObsRoot()
	{
		// The root is "/obs/" + code + "1/", e.g. code "cbl" gives /obs/cbl1/.
		return new StringBuffer("/obs/").append(getCode()).append("1/")
						.toString();
	}

	/**
	 * @return whether the user profile is kept in step on the destinations (only where the
	 * edition backs up to cloud storage).
	 */
	public boolean isSyncEnabled()
	{
		return allowsCloudStorage();
	}

	/**
	 * @return the path on the backup server that the request commands of this edition start with.
	 */
	public final String getRequestPrefix()
	{
		return getObsRoot();
	}

	/**
	 * @param profileID backup set type name.
	 * @return the request path for jobs of the backup set type (its remote root).
	 */
	public final String getRequestPrefixFor(String profileID)
	{
		return getDataPath(profileID);
	}

	/** @return the path on the backup server that the restore and listing requests start with. */
	public final String getServerUrl()
	{
		return getRestorePath();
	}

	public final String getBaseUrl()
	{
		return getRequestPrefix();
	}

	/**
	 * @return remote root for restoring files.
	 */
	public final String getRestorePath()
	{
		// This root is separate from getObsRoot(), e.g. /obs/restore/cbh1/ for HomeEdition.
		return new StringBuffer("/obs/restore/").append(getCode())
						.append("1/").toString();
	}

	/**
	 * @param profileID
	 *                backup set type name.
	 * @return backup set local/remote root.
	 */
	public final String getDataPath(String profileID)
	{
		// IDs match exactly and case-sensitively, with no trimming. Null or any unlisted ID ends
		// with the file path below.
		if ("FILE".equals(profileID))
		{
			return getFilePath();
		}
		else if ("Lotus Domino".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot()).append("domino/")
							.toString();
		}
		else if ("Lotus Notes".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot()).append("notes/")
							.toString();
		}
		else if ("Microsoft Exchange Server".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot())
							.append("msexchange/").toString();
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(profileID))
		{
			return getMapiMailPath();
		}
		else if ("Microsoft SQL Server".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot()).append("mssql/")
							.toString();
		}
		else if ("Microsoft Windows Virtualization".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot()).append("msvm/")
							.toString();
		}
		else if ("Microsoft Windows System Backup".equals(profileID))
		{
			// For code "cbp" this gives /obs/cbp1/winServer2008BareMetal/.
			return new StringBuffer().append(getObsRoot())
							.append("winServer2008BareMetal/").toString();
		}
		else if ("MySQL".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot()).append("mysql/")
							.toString();
		}
		else if ("Oracle Database Server".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot())
							.append("oracledb/").toString();
		}
		else if ("ShadowProtect Bare Metal".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot())
							.append("shadowProtectBareMetal/").toString();
		}
		else if ("System State".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot())
							.append("systemstate/").toString();
		}
		else if ("VMware Virtualization".equals(profileID))
		{
			return new StringBuffer().append(getObsRoot()).append("vmware/")
							.toString();
		}

		// An unrecognised profile ID gets the same root as "FILE".
		return getFilePath();
	}

	/**
	 * @return remote root for file/image backup.
	 */
	public final String getFilePath()
	{
		// e.g. /obs/cbf1/file/ for FreeEdition.
		return new StringBuffer().append(getObsRoot()).append("file/")
						.toString();
	}

	public final String getMapiMailPath()
	{
		return new StringBuffer().append(getObsRoot()).append("mapimail/")
						.toString();
	}


	/**
	 * @param profile
	 *                profile ID.
	 * @return <code>true</code> if the argument profile is provided by this
	 *         product.
	 */
	public final boolean hasProfile(String profile)
	{
		// Null or blank input is rejected. Otherwise the trimmed ID must equal a display name
		// exactly.
		if (profile == null || "".equals(profile = profile.trim()))
			return false;

		ProfileType[] profiles = getProfiles();
		// A null or empty profile array means no profile is provided.
		if (profiles != null && profiles.length > 0)
		{
			for (int i = 0, length = profiles.length; i < length; i++)
			{
				if (profile.equals(profiles[i].getDisplayName()))
					return true;
			}
		}
		return false;
	}

	public final String getName()
	{
		return getEditionName();
	}

	/** @return whether backups of this product are checked against the licence server (all but the free edition). */
	public boolean requiresLicense()
	{
		return true;
	}

	/** @return whether this is a paid product (its restores are checked against the licence). */
	public final boolean isCommercial()
	{
		return requiresLicense();
	}

	/** @return whether pre- and post-backup commands may run (editions that allow local backup). */
	public boolean supportsCommands()
	{
		return allowsLocalBackup();
	}

	/** @return whether a backup set runs its destinations on several threads (Pro only). */
	public boolean isMultiThread()
	{
		return false;
	}

	/**
	 * @return <code>true</code> if this product is ready for use.
	 */
	public boolean isAvailable()
	{

		// The base default. LiteEdition and FreeEdition override it.
		return true;
	}
	
}
