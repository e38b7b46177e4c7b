/*
 * Holds one entry of a Lotus data-directory listing and derives from it the paths a backup needs.
 * These are the logical path with local separators, the virtual path under the Lotus root, the
 * path on disk (canonical when asked) and, for links, the target. Type tests come from the Lotus
 * type string. Link detection also compares the listing's file field with the physical path, and
 * walks up the chain of listed directories. Database dates are attached later through setDBInfo;
 * the three getters based on them give null until then.
 */
package com.ixdaria.afc.lotus;

import java.io.File;

/**
 * A file of a Lotus Notes / Domino data directory as the Lotus API lists it: its logical path
 * (relative to the data directory, as Notes names it), its type ("$NOTEFILE" database,
 * "$DIR" directory, "$DIRLINK" directory link), and the physical file behind it. In a backup
 * set, Lotus files stand under a virtual root.
 */
public class LotusFile
{
	/**
	 * The roots begin with the platform separator, for example "\Lotus" on Windows and "/Lotus"
	 * elsewhere.
	 */
	public static final String VIRTUAL_ROOT = File.separator + "Lotus";
	public static final String DOMINO_ROOT = File.separator + "Lotus Domino";
	public static final String NOTES_ROOT = File.separator + "Lotus Notes";
	/**
	 * The _PATH forms end in a separator. A prefix test on them then matches only paths inside the
	 * folder, not a sibling such as "Lotus Domino2".
	 */
	public static final String DOMINO_ROOT_PATH = DOMINO_ROOT + File.separator;
	public static final String NOTES_ROOT_PATH = NOTES_ROOT + File.separator;

	private final String logicalPath;
	private final String fileType;
	private final String file;
	private final long lastModified;
	private final String physicalPath;
	private final String dataDir;
	private final LotusFile dbDir;
	private final boolean useCanonicalPath;
	/**
	 * Not final, since it is set after construction.
	 */
	private LotusBackupManager.LotusDBInfo dbInfo;

	/**
	 * @param logicalPath the path relative to the data directory
	 * @param fileType the Lotus type
	 * @param file the file field of the Lotus listing
	 * @param physicalPath the file on disk
	 * @param dataDir the data directory, or null
	 * @param dbDir the directory listed, or null
	 * @param useCanonicalPath whether the backup path is the canonical path of the file
	 */
	public LotusFile(String logicalPath, String fileType, String file, long lastModified, String physicalPath, String dataDir, LotusFile dbDir, boolean useCanonicalPath)
	{
		this.logicalPath = logicalPath;
		this.fileType = fileType;
		this.file = file;
		this.lastModified = lastModified;
		this.physicalPath = physicalPath;
		this.dataDir = dataDir;
		this.dbDir = dbDir;
		this.useCanonicalPath = useCanonicalPath;
	}

	public String getLogicalPath()
	{
		return logicalPath;
	}

	public String getPhysicalPath()
	{
		return physicalPath;
	}

	/** The logical path with the separators of this platform. */
	public String getRelativeFilePath()
	{
		// Both separator kinds are replaced, so "mail\a.nsf" and "mail/a.nsf" give the same local
		// path.
		return logicalPath.replace('\\', File.separatorChar).replace('/', File.separatorChar);
	}

	/** The file on disk that is backed up. */
	public String getBackupPath()
	{
		if (!useCanonicalPath) return physicalPath;
		try
		{
			// The canonical form resolves symbolic links and "..", which can fail. The fallback,
			// the absolute path, does not resolve links.
			return new File(physicalPath).getCanonicalPath();
		}
		catch (Exception e)
		{
			return new File(physicalPath).getAbsolutePath();
		}
	}

	/** The last part of the logical path ("mail\\a.nsf" gives "a.nsf"). */
	public String getFileName()
	{
		return new File(getRelativeFilePath()).getName();
	}

	/** "mail.nsf" gives "nsf"; a name without a dot gives "". */
	public String getFileExtension()
	{
		String name = getFileName();
		int dot = name.lastIndexOf('.');
		// Only the part after the last dot is returned, so "a.b.nsf" gives "nsf".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public boolean isNoteFile()
	{
		return "$NOTEFILE".equals(fileType);
	}

	public boolean isDir()
	{
		return "$DIR".equals(fileType);
	}

	/** A directory link (".dir" file) that points the data directory at a folder elsewhere. */
	public boolean isDirLink()
	{
		// Either the Lotus type or a ".dir" extension in any letter case marks a link, so a listed
		// file named "x.DIR" counts whatever its type.
		return "$DIRLINK".equals(fileType) || "dir".equalsIgnoreCase(getFileExtension());
	}

	/**
	 * Whether the file was reached through a directory link: it lies in a linked directory, or
	 * outside the data directory.
	 */
	public boolean isLinkedFile()
	{
		// Recurses up the dbDir chain, so a file in a folder listed inside a linked folder is
		// linked too; the chain ends at a null dbDir.
		if (dbDir != null && (dbDir.isDirLink() || dbDir.isLinkedFile())) return true;
		// Without a data directory or a physical path the location test cannot be made. Such a
		// file counts as not linked unless one of its folders is.
		if (dataDir == null || dataDir.isEmpty() || physicalPath == null) return false;
		// The separator is appended so that a data directory "C:\data" does not treat
		// "C:\data2\a.nsf" as inside it.
		String dir = new File(dataDir).getAbsolutePath() + File.separator;
		return !new File(physicalPath).getAbsolutePath().startsWith(dir);
	}

	/** The path of the file under the virtual root of a backup set's selection. */
	public String getVirtualPath()
	{
		String rel = getRelativeFilePath();
		// An empty relative path maps to the root itself. A leading separator is not doubled, so
		// "\a.nsf" and "a.nsf" both give "\Lotus\a.nsf".
		return rel.length() == 0 ? VIRTUAL_ROOT : VIRTUAL_ROOT + (rel.startsWith(File.separator) ? "" : File.separator) + rel;
	}

	/** A database link: a Notes database entry whose listing names another file than its own. */
	public boolean isDBLink()
	{
		// Needs a non-empty file field. Both names are made absolute before comparing and must
		// then match exactly as strings.
		return isNoteFile() && file != null && file.length() > 0 && !new File(file).getAbsolutePath().equals(new File(physicalPath).getAbsolutePath());
	}

	/** A link file: a directory link or a database link. */
	public boolean isLink()
	{
		return isDirLink() || isDBLink();
	}

	/** The file a database link points at; the file itself otherwise. */
	public String getLinkTargetPath()
	{
		return isDBLink() ? file : getBackupPath();
	}

	/** The dates the Notes API reports for the database (null: none). */
	public void setDBInfo(LotusBackupManager.LotusDBInfo info)
	{
		dbInfo = info;
	}

	/** The database's identity: the creation date the Notes API reports for it. */
	public String getDBID()
	{
		return dbInfo == null ? null : dbInfo.getCreatedDate();
	}

	/** The database instance's identity: the date it was last modified, which changes with each instance. */
	public String getDBIID()
	{
		return dbInfo == null ? null : dbInfo.getModifiedDate();
	}

	/** The description kept with the database: the date it was last accessed. */
	public String getUserDescription()
	{
		return dbInfo == null ? null : dbInfo.getAccessedDate();
	}

	@Override
	public String toString()
	{
		// For example "mail\a.nsf ($NOTEFILE, x.nsf)"; the comma part is left out when the file
		// field is null or empty.
		return logicalPath + " (" + fileType + (file == null || file.isEmpty() ? "" : ", " + file) + ")";
	}
}
