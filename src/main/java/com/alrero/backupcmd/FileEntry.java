/*
 * Value object for one file or folder from a storage provider: name, path, checksum, size, dates
 * and child count, with no setters. The seven-argument constructor passes a child count of 0 to
 * the eight-argument one, and the no-argument constructor leaves every field at its default of
 * null, false or 0. toString joins the fields with commas for display.
 */
package com.alrero.backupcmd;

import java.util.Date;

/**
 * An abstraction of a file or folder for the underlying storage provider.
 **/
final public class FileEntry
{
	/**
	 * The name of the file or folder.
	 */
	private String name;

	/**
	 * The path of the file or folder.
	 */
	private String path;

	/**
	 * The checksum of the file (applicable for files only).
	 */
	private String checksum;

	/**
	 * <code>true</code> if it is folder, otherwise <code>false</code>.
	 */
	private boolean folder;
	
	/**
	 * The size of the file or the total size of the files under the folder (if applicable).
	 */
	private long size;
	
	/**
	 * The created date of the file or folder.
	 */
	private Date createdDate;
	
	/**
	 * The modified date of the file or folder.
	 */
	private Date modifiedDate;
	
	/**
	 * The child count (applicable for folder only).
	 */
	private int childCount;

	/**
	 * Default constructor.
	 */
	public FileEntry()
	{
		// Do nothing.
	}
	
	/**
	 * The constructor.
	 *
	 * @param name			The file name.
	 * @param path			The absolute file path.
	 * @param checksum		The checksum of the file (applicable for file only).
	 * @param folder		<code>true</code> if the file entry is a folder, otherwise <code>false</code>.
	 * @param size			The size of the file or the total size of the files under the folder (if applicable).
	 * @param createdDate	The created date of the file or folder.
	 * @param modifiedDate	The last modified date of the file or folder.
	 */
	public FileEntry(String name, String path, String checksum, boolean folder, long size, Date createdDate, Date modifiedDate)
	{
		// Entries built this way report a child count of 0, even for folders.
		this(name, path, checksum, folder, size, createdDate, modifiedDate, 0);
	}

	/**
	 * The constructor.
	 *
	 * @param name			The file name.
	 * @param path			The absolute file path.
	 * @param checksum		The checksum of the file (applicable for file only).
	 * @param folder		<code>true</code> if the file entry is a folder, otherwise <code>false</code>.
	 * @param size			The size of the file or the total size of the files under the folder (if applicable).
	 * @param createdDate	The created date of the file or folder.
	 * @param modifiedDate	The modified date of the file or folder.
	 * @param childCount	The child count (applicable for folder only).
	 */
	public FileEntry(String name, String path, String checksum, boolean folder, long size, Date createdDate, Date modifiedDate, int childCount)
	{
		// The Date objects are stored by reference rather than copied, so a caller that later
		// changes one of those Date objects changes this entry too.
		this.name = name;
		this.path = path;
		this.checksum = checksum;
		this.folder = folder;
		this.size = size;
		this.createdDate = createdDate;
		this.modifiedDate = modifiedDate;
		this.childCount = childCount;
	}

	/**
	 * Returns the file or folder name.
	 * 
	 * @return The file or folder name.
	 */
	public final String getName()
	{
		return name;
	}

	/**
	 * Returns the absolute file path.
	 * 
	 * @return The absolute file path.
	 */
	public final String getPath()
	{
		return path;
	}
	
	/**
	 * Returns the checksum (applicable for file only).
	 * 
	 * @return The checksum.
	 */
	public final String getChecksum()
	{
		return checksum;
	}
	
	/**
	 * Returns the size of the file.
	 * 
	 * @return The size of the file.
	 */
	public final long getSize()
	{
		// Holds the value given to the constructor, or 0 for entries made with the no-argument
		// constructor.
		return size;
	}

	/**
	 * Returns a flag to indicate whether if it is a folder.
	 * 
	 * @return <code>true</code> if the storage entry is a folder, otherwise <code>false</code>.
	 */
	public final boolean isFolder()
	{
		return folder;
	}
	
	/**
	 * Returns the last modified date.
	 * 
	 * @return The modified date.
	 */
	public final Date getModifiedDate()
	{
		return modifiedDate;
	}
	
	/**
	 * Returns the child count if it is a folder.
	 * 
	 * @return The child count.
	 */
	public final int getChildCount()
	{
		return this.childCount;
	}
	
	/**
	 * Returns the string representation of the object.
	 * 
	 * @return The string representation of the object.
	 */
	@Override
	public final String toString()
	{
		// Example: a folder named docs at path /docs with a null checksum and size 0 gives text
		// starting "docs/, /docs, null, folder, 0, ". Null fields print as "null".
		StringBuilder result = new StringBuilder();
		result.append(name);
		if (folder)
		{
			result.append("/");
		}
		result.append(", ");
		result.append(path);
		result.append(", ");
		result.append(checksum);
		result.append(", ");
		result.append(folder ? "folder" : "file");
		result.append(", ");
		result.append(size);
		result.append(", ");
		result.append(createdDate);
		result.append(", ");
		result.append(modifiedDate);
		if (folder)
		{
			result.append(childCount);
		}
		return result.toString();
	}
}
