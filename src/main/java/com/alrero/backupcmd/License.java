package com.alrero.backupcmd;

/**
 * A licence as the backup jobs see it.
 */
public interface License extends TreeNode
{
	/** The licence allows only restricted use (e.g. no profile upload to destinations). */
	boolean isRestricted();

	/** A trial licence. */
	boolean isTrial();

	/** A licence that is no longer active (expired). */
	boolean isInactive();
}
