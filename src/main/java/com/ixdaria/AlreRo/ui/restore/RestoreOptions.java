package com.ixdaria.AlreRo.ui.restore;

/**
 * The choices of a restore that decide which nodes of the restore tree can be restored.
 */
public interface RestoreOptions
{
	/** Whether files are offered for restore without the check of their stored permission. */
	boolean isSkipPermissionCheck();
}
