/*
 * Immutable value: all four fields are set once by the constructor, without checks.
 */
package com.alrero.cbs;

/**
 * What the service reports for an uploaded file: its item id, name, size and last-modified time.
 */
public class UploadResult
{
	private final String id;
	private final String name;
	private final long size;
	private final long lastModified;

	public UploadResult(String id, String name, long size, long lastModified)
	{
		this.id = id;
		this.name = name;
		this.size = size;
		this.lastModified = lastModified;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public long getSize()
	{
		return size;
	}

	public long getLastModified()
	{
		return lastModified;
	}
}
