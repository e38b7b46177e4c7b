/*
 * Base for directory descriptions; subclasses decide whether the directory is supported and which
 * prefix applies.
 */
package com.ixdaria.afc.cloud;

/**
 * A directory of a destination as its manager names it: the manager it belongs to, its name, and
 * the prefix the destination puts before directory names.
 */
public abstract class DirectoryEntry
{
	/**
	 * Both fields are set once by the subclass constructor and never change.
	 */
	protected final CloudManager cloudManager;
	protected final String directoryName;

	protected DirectoryEntry(CloudManager cloudManager, String directoryName)
	{
		this.cloudManager = cloudManager;
		this.directoryName = directoryName;
	}

	public abstract boolean isSupported();

	public abstract String getPrefix();
}
