/*
 * Represents one Windows file-system entry, adding Windows attribute bits and a security
 * descriptor to the shared FileSystemObject fields. The shorter constructors chain into the full
 * one with defaults: attribute -1, empty descriptor, link type 2 and empty EFS configuration. The
 * class builds a permission string from EFS data, attributes and descriptor, resolves link targets
 * to absolute paths against the entry's parent folder, and orders entries by path.
 */
package com.ixdaria.ani.util;

import java.io.File;
import java.io.IOException;

public class WinFileList$WinFile extends FileSystemObject implements Comparable<WinFileList$WinFile>
{
	private String securityDescriptor;
	private int fileAttr;

	public WinFileList$WinFile(String pathname, boolean bIsDir, long size, long lastModified)
	{ this(pathname, bIsDir, size, lastModified, -1, ""); }

	public WinFileList$WinFile(String pathname, boolean bIsDir, long size, long lastModified, int fileAttr, String securityDescriptor)
		{ this(pathname,bIsDir,size,lastModified,fileAttr,securityDescriptor,false); }

	public WinFileList$WinFile(String pathname, boolean bIsDir, long size, long lastModified, int fileAttr, String securityDescriptor, boolean IsFile)
		{ this(pathname,bIsDir,size,lastModified,fileAttr,securityDescriptor,(byte) 2, ""); }

	public WinFileList$WinFile(String pathname, boolean bIsDir, long size, long lastModified, int fileAttr,
		String securityDescriptor, byte linkType, String EFS_CFG)
	{
		// Passes !bIsDir as the file flag next to bIsDir, and passes size both as the size and as
		// the actual size.
		super(pathname, bIsDir, !bIsDir, size, lastModified, linkType, size, EFS_CFG);
		this.securityDescriptor = securityDescriptor;
		this.fileAttr = fileAttr;
	}
	
	public String getSecurityDescriptor()
	{
		return securityDescriptor;
	}

	public int getFileAttr()
	{
		return fileAttr;
	}

	@Override
	public String getPath() { return path; }

	@Override
	public boolean isDir() { return dir; }
	@Override
	public boolean isFile() { return file; }

	@Override
	public long getSize() { return size; }
	@Override
	public long getLastModified() { return lastModified; }
	@Override
	public byte getLinkType() { return linkType; }

  @Override
  public String getFilePermission()
  {
    // Returns empty when FileUtil skips permissions for this path. Otherwise the parts are joined
    // without separators: attribute 32 and descriptor D:X give "OS=WINATTR=32SD=D:X", with an
    // "EFS=..." prefix only when efsConfig is not empty.
    if (!FileUtil.isPermissionSkipped(path))
      if (!"".equals(efsConfig))
        return new StringBuilder().append("EFS=").append(efsConfig).append("OS=").append("WIN").append("ATTR=").append(fileAttr).append("SD=").append(securityDescriptor).toString();
      else
        return new StringBuilder().append("OS=").append("WIN").append("ATTR=").append(fileAttr).append("SD=").append(securityDescriptor).toString();

    return ""; }

  @Override
  public long getActualFileSize()
  {
    return size;
  }
  
	@Override
	public String getCanonicalPath() {
		// Falls back to path when no target is set. FileSystemObjectTargetPath replaces a null
		// target with an empty string first, so targetPath is not null when it is returned.
		if ("".equals(FileSystemObjectTargetPath()))
			return path;
		return targetPath;
	}

  @Override
  public String FileSystemObjectTargetPath()
  {
    if (targetPath == null)
      targetPath = "";
    return targetPath;
  }

	public static boolean isAbsolute(String path)
	{
		// A path counts as absolute if it has a leading slash, a colon in the second position (as
		// in C:\x), or two leading backslashes (UNC); "dir\x" is relative.
		if (path.startsWith("/"))
		{ return true; }
		if (path.length() > 1 && path.charAt(1) == ':')
		{ return true; }
		if (path.startsWith("\\\\"))
		{ return true; }
		return false;
	}
	

	public static String relativeTargetPathIntoAbsolute(String origPath, String p)
	{
		File f = new File(origPath);
		// origPath must have a parent folder, because getParentFile returns null otherwise.
		String origParentPath = f.getParentFile().getAbsolutePath();
		File outputFile = new File(origParentPath, p);
		String outputPath;
		try {
			// The canonical form collapses ".." segments: C:\a\link with target ..\b gives C:\b.
			// If canonicalization throws IOException, the merely absolute path C:\a\..\b is
			// returned instead.
			outputPath = outputFile.getCanonicalPath();
			return outputPath;
		} catch (IOException e) {
			outputPath = outputFile.getAbsolutePath();
			return outputPath;
		}

	}

	// A relative target path is resolved against the parent folder of this object.
	public String getTargetAbsolutePath()
	{
		if (targetPath != null && !"".equals(targetPath))
		{
			if (isAbsolute(targetPath))
			{ return targetPath; }
			return relativeTargetPathIntoAbsolute(path, targetPath);
		}

		return path;
	}

	@Override
	public String toString()
	{ return path; }

	@Override
	public int compareTo(WinFileList$WinFile wf)
	{
		// A null argument compares as equal (0) instead of throwing; ordering is case-sensitive
		// String order on path.
		if (wf != null)
			return path.compareTo(wf.path);
		else
			return 0;
	}

	@Override
	public boolean isLink()
	{
		// Link types 16, 17 and 18 are treated as links.
		if (linkType == 16 || linkType == 18 || linkType == 17 )
			return true;

		return false;
	}

	// Uses the existing target if there is one, else decides from the link type.
	public byte getFinalTargetType()
	{
		// An existing target decides the result: a file gives 2 and anything else gives 0. With no
		// existing target, link types 16, 18 and 0 give 0 and every other type gives 2.
		if (FileUtil.exists(new File(targetPath)))
		{
			if (FileUtil.isFile(new File(targetPath)))
				return (byte) 2;
			else
				return (byte) 0;
		}
		if (linkType != 16 && linkType != 18 && linkType != 0)
			return (byte) 2;
		else
			return (byte) 0;
	}

	@Override
	public boolean isNamedPipe()
	{
		return false;
	}
	
}
