package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;

/**
 * The restore settings as the restore tree uses them: whether the tree shows only the part of
 * the backup a selective view or selective restore is about, and which nodes may be chosen.
 */
public class RestoreContext extends RestoreSettings implements RestoreOptions
{
	private boolean selectiveView = false;
	private boolean selectiveRestore = false;
	private boolean anySelection = false;
	private boolean skipPermissionCheck = false;

	public RestoreContext(BackupSet backupSet, RestoreSet restoreSet, RestoreLocation restoreLocation)
	{
		super(backupSet, restoreSet, restoreLocation);
	}

	public final boolean isSelectiveView()
	{
		return selectiveView;
	}

	public final void setSelectiveView(boolean selectiveView)
	{
		this.selectiveView = selectiveView;
	}

	public final boolean isSelectiveRestore()
	{
		return selectiveRestore;
	}

	public final void setSelectiveRestore(boolean selectiveRestore)
	{
		this.selectiveRestore = selectiveRestore;
	}

	/** Whether any node may be chosen (a raw restore of files), not only folders and databases. */
	public final boolean allowsAnySelection()
	{
		return anySelection;
	}

	public final void setAllowsAnySelection(boolean anySelection)
	{
		this.anySelection = anySelection;
	}

	public final boolean isSkipPermissionCheck()
	{
		return skipPermissionCheck;
	}

	public final void setSkipPermissionCheck(boolean skipPermissionCheck)
	{
		this.skipPermissionCheck = skipPermissionCheck;
	}
}
