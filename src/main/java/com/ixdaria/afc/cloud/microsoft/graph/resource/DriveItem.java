/*
 * A serializable bean for a OneDrive or SharePoint item read from a Graph response. The folder,
 * file and parent are kept as untyped maps of the nested objects, and isFolder decides the item's
 * kind from the folder map alone.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * OneDrive/SharePoint item (file or folder).
 */
public class DriveItem implements Serializable
{
	protected String id;
	protected String name;
	protected String webUrl;
	/**
	 * This is a primitive long, so it reads 0 until it is set, never null.
	 */
	protected long size;
	protected String lastModifiedDateTime;
	/**
	 * The parent, folder and file maps are kept exactly as the response gave them. Callers read
	 * their keys themselves.
	 */
	protected java.util.Map<String, Object> parentReference;
	protected java.util.Map<String, Object> folder;
	protected java.util.Map<String, Object> file;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getWebUrl()
	{
		return webUrl;
	}

	public void setWebUrl(String webUrl)
	{
		this.webUrl = webUrl;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public String getLastModifiedDateTime()
	{
		return lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(String lastModifiedDateTime)
	{
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public java.util.Map<String, Object> getParentReference()
	{
		return parentReference;
	}

	public void setParentReference(java.util.Map<String, Object> parentReference)
	{
		this.parentReference = parentReference;
	}

	public java.util.Map<String, Object> getFolder()
	{
		return folder;
	}

	public void setFolder(java.util.Map<String, Object> folder)
	{
		this.folder = folder;
	}

	public java.util.Map<String, Object> getFile()
	{
		return file;
	}

	public void setFile(java.util.Map<String, Object> file)
	{
		this.file = file;
	}

	/**
	 * An item counts as a folder only when the folder map is non-null. An item with neither map
	 * set counts as not a folder, even though file is null too.
	 */
	public boolean isFolder()
	{
		return folder != null;
	}
}
