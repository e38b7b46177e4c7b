/*
 * Adds to RestoreSettings the choices the restore tree reads. The two selective flags and the
 * permission flag are final fields fixed at false, so their getters always return false. Only
 * allowsAnySelection is worked out from the chosen data, from the restore location.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;

/**
 * The restore settings as the restore tree uses them: whether the tree shows only the part of
 * the backup a selective view or selective restore is about, and whether the stored permission
 * is checked (nothing sets these choices yet: the wizard steps that would are not in the build).
 */
public class RestoreContext extends RestoreSettings implements RestoreOptions
{
	/**
	 * Final and set to a constant false, so no constructor or setter can change these three
	 * values.
	 */
	private final boolean selectiveView = false;
	private final boolean selectiveRestore = false;
	private final boolean skipPermissionCheck = false;

	public RestoreContext(BackupSet backupSet, RestoreSet restoreSet, RestoreLocation restoreLocation)
	{
		super(backupSet, restoreSet, restoreLocation);
	}

	public final boolean isSelectiveView()
	{
		return selectiveView;
	}

	public final boolean isSelectiveRestore()
	{
		return selectiveRestore;
	}

	/**
	 * Whether any node may be chosen: in a raw restore of the files; an original or alternate
	 * restore takes only folders and databases.
	 */
	public final boolean allowsAnySelection()
	{
		// The null check runs first, so with no location chosen the answer is false; only a
		// location whose isRaw is true allows any node.
		return getRestoreLocation() != null && getRestoreLocation().isRaw();
	}

	public final boolean isSkipPermissionCheck()
	{
		return skipPermissionCheck;
	}
}
