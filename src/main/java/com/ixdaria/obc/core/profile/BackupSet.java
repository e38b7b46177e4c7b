package com.ixdaria.obc.core.profile;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.VMwareSettings;
import com.alrero.backupcmd.AppConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * A backup set as the profile and the backup commands see it: the settings tree of
 * com.ixdaria.obx.cxp.cloud.BackupSet plus the names the commands ask for. BackupSetType, the
 * loaded set, extends it and holds the selection, filter and folder rules these rest on.
 */
public abstract class BackupSet extends com.ixdaria.obx.cxp.cloud.BackupSet
{
	public abstract ProjectInfo getProjectInfo();

	/** The set's IPC folder, &lt;home&gt;/ipc/BackupSet/&lt;set id&gt;. */
	public abstract File getDirectory();

	public abstract ArrayList getFilters();

	public abstract boolean isSelected(String path);

	public abstract boolean isPartial(String path, ArrayList selected, ArrayList deselected, ArrayList skipped);

	public abstract boolean isFilteredPath(String path, boolean caseFlag);

	public final File getIpcDir()
	{
		return getDirectory();
	}

	/** The file of the IPC folder that marks a running job of the set. */
	public final File getRunningIpcFile()
	{
		return new File(getIpcDir(), "running");
	}

	/** A path under which something is selected, though the path itself is not. */
	public final boolean isPartial(String path)
	{
		return isPartial(path, getSelectedSources(), getDeselectedSources(), new ArrayList());
	}

	/** The set's filters, as the filter matching of the application backups takes them. */
	public final ArrayList getEffectiveFilterList()
	{
		return getFilters();
	}

	/** A file a filter of this set excludes. */
	public final boolean isFiltered(File file)
	{
		return isFilteredPath(file.getPath(), AppConfig.IS_WINDOWS);
	}

	/** The selected sources themselves (not a copy): a caller may add to them. */
	@SuppressWarnings("unchecked")
	public final ArrayList<String> getSelectedSourceList()
	{
		return getSelectedSources();
	}

	/** The version of the application backed up (its application settings' "version"), or null. */
	public final String getApplicationVersion()
	{
		return getApplicationSettingsId();
	}

	public final void setApplicationVersion(String version)
	{
		AbstractApplicationSettings settings = getApplicationSettings();
		if (settings != null) settings.setVersion(version);
	}

	public final String getVMwarePort()
	{
		if (!"VMware Virtualization".equals(getType())) {
			throw new RuntimeException("Method getVMwarePort is not available for \"" + getType() + "\" type backup set.");
		}
		return getApplicationSettings() instanceof VMwareSettings ? ((VMwareSettings) getApplicationSettings()).getPort() : null;
	}

	public final String getVMwareSSHPort()
	{
		return getVMwareSshPort();
	}

	public abstract java.util.TimeZone getTimeZone();

	/** The folder the set's jobs work in (spool and CDP folders below it). */
	public abstract String getWorkingDirectory();

	public abstract String getCurrentTime();

	public abstract boolean isCdpEnabled();

	public abstract ArrayList getShortcutPaths();

	public abstract com.ixdaria.obx.cxp.cloud.InFileDeltaSettings getDeltaSettings();

	/** The name of a job of this set started now: its start time in the set's time zone. */
	public final String getBackupJobName()
	{
		return getCurrentTime();
	}

	public static boolean isDirExist(File dir)
	{
		return dir.isDirectory();
	}

	public final boolean checkWritable(File dir)
	{
		return dir.canWrite();
	}

	/** CDP is on for this set and its CDP settings name this computer. */
	public final boolean isRunCdpOnThisComputer()
	{
		if (!isCdpEnabled() || getCdpSettings() == null) return false;
		String host = getCdpSettings().getComputerName();
		return host == null || "".equals(host) || "*".equals(host) || host.equalsIgnoreCase(AppConfig.getComputerName());
	}

	public final boolean isEnableDeltaMerge()
	{
		return getDeltaSettings() != null && getDeltaSettings().isDeltaMergeEnabled();
	}

	/** The paths the set's source shortcuts resolve to. */
	public final ArrayList getBackupSrcShortCutPath()
	{
		return getShortcutPaths();
	}
}
