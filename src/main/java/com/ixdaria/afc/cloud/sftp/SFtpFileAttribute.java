/*
 * SFTP file attribute that also remembers the entry's full server path; the second constructor
 * copies another attribute under a new path and name.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;

import com.jcraft.jsch.SftpATTRS;

/**
 * Attribute of one SFTP entry, read from its SftpATTRS, together with the entry's full path on
 * the server.
 */
public class SFtpFileAttribute extends FileAttribute
{
	private final String path;

	public SFtpFileAttribute(String path, String name, SftpATTRS attrs, boolean gzip, boolean encrypt)
	{
		// mtime is in seconds, and multiplying by 1000L keeps the product in long, e.g. 2,000,000
		// s gives 2,000,000,000 ms, past int's range. Directories always report size 0.
		super(name, attrs.isDir() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE,
			attrs.getMTime() * 1000L, attrs.isDir() ? 0L : attrs.getSize(), 0, gzip, encrypt);
		this.path = path;
	}

	/**
	 * The same entry under a new path and name, as after a rename.
	 */
	public SFtpFileAttribute(String path, String name, SFtpFileAttribute attribute)
	{
		super(name, attribute);
		this.path = path;
	}

	public final String getPath()
	{
		return path;
	}
}
