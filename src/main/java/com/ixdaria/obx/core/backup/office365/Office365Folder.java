/*
 * Immutable apart from the Graph id, which Office365BackupManager sets with setId after building
 * each group or site folder.
 */
package com.ixdaria.obx.core.backup.office365;

import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;

/**
 * A folder of a Microsoft 365 source tree: its source path, its name (the key under its parent),
 * the name shown, the placeholder folder it stands under, and whether it is a placeholder itself.
 */
public class Office365Folder
{
	private final String path;
	private final String name;
	private final String displayName;
	private final Constant$Office365DummyFolder type;
	private final boolean dummy;
	private String id;

	/**
	 * Values are stored as given; the path is not built from the name here, so callers must keep
	 * path and name in step.
	 */
	public Office365Folder(String path, String name, String displayName, Constant$Office365DummyFolder type, boolean dummy)
	{
		this.path = path;
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.dummy = dummy;
	}

	public String getPath()
	{
		return path;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public Constant$Office365DummyFolder getType()
	{
		return type;
	}

	public boolean isDummy()
	{
		return dummy;
	}

	/** The Graph id of the group, site or folder (null for a placeholder). */
	public String getId()
	{
		return id;
	}

	/**
	 * The only mutable field; a folder built without setId keeps a null id.
	 */
	public void setId(String id)
	{
		this.id = id;
	}
}
