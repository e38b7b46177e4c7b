package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.KeyNotFoundException;
import com.alrero.backupcmd.BackupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A backup file filter stored as a configuration key: scalar settings as values and each pattern
 * as a Pattern subkey. getStatus2 decides one path against this filter; getListStatus combines a
 * list of them.
 */
public class Filter extends Key
{
	protected String filterId;
	protected String filterName;
	protected String filterType;
	protected String topDir;
	protected boolean include;
	protected boolean only;
	protected boolean applyToDir;
	protected boolean applyToFile;
	protected ArrayList patterns;
	protected boolean matchFullPathOnly = false;

	/**
	 * Read once when the class loads; setting the system property later has no effect.
	 */
	private static boolean debugEnabled = PrintoutDebug.debugEnabled || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.profile.Filter.debug"));

	/**
	 * Created with default file filter configuration.
	 */
	public Filter()
	{
		this("Filter", "C:\\", "START_WITH", false, false, false, false, new ArrayList());
	}

	/**
	 * Created with specified file filter configuration.
	 *
	 * @param filterName
	 *            filter name
	 * @param topDir
	 *            top directory where the filter will be applied to
	 * @param filterType
	 *            the value can be "START_WITH", "END_WITH", "CONTAIN", and "CUSTOM"
	 * @param include
	 *            if true, matched paths are included, otherwise they are excluded
	 * @param only
	 *            the "only" flag of the filter
	 * @param applyToDir
	 *            if true, the filter will apply to directory
	 * @param applyToFile
	 *            if true, the filter will apply to file
	 * @param patterns
	 *            patterns/content
	 */
	public Filter(String filterName, String topDir, String filterType, boolean include, boolean only, boolean applyToDir, boolean applyToFile, ArrayList patterns)
	{
		// The ID is the current time in milliseconds, so two filters created in the same
		// millisecond share an ID, and FilterSettings.postRead keeps only one entry per ID.
		this(Long.toString(System.currentTimeMillis()), filterName, topDir, filterType, include, only, applyToDir, applyToFile, patterns);
	}

	/**
	 * Created with specified file filter configuration.
	 *
	 * @param filterId
	 *            unique ID for filter
	 * @param filterName
	 *            filter name
	 * @param topDir
	 *            top directory where the filter will be applied to
	 * @param filterType
	 *            the value can be "START_WITH", "END_WITH", "CONTAIN", and "CUSTOM"
	 * @param include
	 *            if true, matched paths are included, otherwise they are excluded
	 * @param only
	 *            the "only" flag of the filter
	 * @param applyToDir
	 *            if true, the filter will apply to directory
	 * @param applyToFile
	 *            if true, the filter will apply to file
	 * @param patterns
	 *            patterns
	 */
	public Filter(String filterId, String filterName, String topDir, String filterType, boolean include, boolean only, boolean applyToDir, boolean applyToFile, ArrayList patterns)
	{
		this(filterId, filterName, topDir, filterType, include, only, applyToDir, applyToFile, patterns, false);
	}

	/**
	 * Created with specified file filter configuration.
	 *
	 * @param filterId
	 *            unique ID for filter
	 * @param filterName
	 *            filter name
	 * @param topDir
	 *            top directory where the filter will be applied to
	 * @param filterType
	 *            the value can be "START_WITH", "END_WITH", "CONTAIN", and "CUSTOM"
	 * @param include
	 *            if true, matched paths are included, otherwise they are excluded
	 * @param only
	 *            the "only" flag of the filter
	 * @param applyToDir
	 *            if true, the filter will apply to directory
	 * @param applyToFile
	 *            if true, the filter will apply to file
	 * @param patterns
	 *            patterns
	 * @param matchFullPthOnly
	 *            true = match the pattern against the full path only, false = also match the folder names above
	 */
	public Filter(String filterId, String filterName, String topDir, String filterType, boolean include, boolean only, boolean applyToDir, boolean applyToFile, ArrayList patterns, boolean matchFullPthOnly)
	{
		this("com.ixdaria.obx.cxp.cloud.Filter", filterId, filterName, topDir, filterType, include, only, applyToDir, applyToFile, patterns, matchFullPthOnly);
	}

	protected Filter(String keyName, String filterId, String filterName, String topDir, String filterType, boolean include, boolean only, boolean applyToDir, boolean applyToFile, ArrayList patterns, boolean matchFullPathOnly)
	{
		super(keyName);

		// Several filters are stored side by side under one FilterSettings key.
		this.setAllowMultiple(true);

		this.filterId = filterId;
		this.filterName = filterName;
		this.filterType = filterType;
		this.topDir = topDir;
		this.setInclude(include);
		this.only = only;
		this.applyToDir = applyToDir;
		this.applyToFile = applyToFile;
		this.patterns = patterns;
		this.matchFullPathOnly = matchFullPathOnly;
	}

	public final String getFilterId()
	{
		return filterId;
	}

	public final String getName()
	{
		return filterName;
	}

	public final String getTopDir()
	{
		return topDir;
	}

	public boolean isInclude()
	{
		return include;
	}

	public void setInclude(boolean include)
	{
		this.include = include;
	}

	public final boolean isOnly()
	{
		return only;
	}

	/** An include filter: its top folder is taken as a source of the set. */
	public final boolean isApplied()
	{
		return include;
	}

	/** An "only" filter: its top folder is taken as a source too. */
	public final boolean isForced()
	{
		return only;
	}

	/**
	 * Starts from clear() so each write rebuilds the values and Pattern subkeys from the fields.
	 */
	protected void preWrite()
	{
		clear();

		this.updateValue("id", this.filterId);
		this.updateValue("name", this.filterName);
		this.updateValue("type", this.filterType);
		this.updateValue("top-dir", this.topDir);
		this.updateValue("include", this.isInclude());
		this.updateValue("only", this.only);
		this.updateValue("apply-dir", this.applyToDir);
		this.updateValue("apply-file", this.applyToFile);

		if (this.patterns != null)
		{
			for (Iterator it = this.patterns.iterator(); it.hasNext();)
			{
				Pattern item = (Pattern) it.next();
				this.addSubKey(item);
			}
		}
	}

	/**
	 * The patterns list object is kept and refilled when present, and is left empty when there are
	 * no Pattern subkeys. Each subkey is stored as its copy() rather than the subkey itself.
	 */
	protected void postRead()
		throws ConfigException
	{
		this.filterId = this.getStringValue("id");
		this.filterName = this.getStringValue("name");
		this.filterType = this.getStringValue("type");
		this.topDir = this.getStringValue("top-dir");
		this.setInclude(this.getBooleanValue("include"));
		this.only = this.getBooleanValue("only");
		this.applyToDir = this.getBooleanValue("apply-dir");
		this.applyToFile = this.getBooleanValue("apply-file");

		if (this.patterns != null)
		{
			this.patterns.clear();
		}
		else
		{
			this.patterns = new ArrayList();
		}

		Collection subKeys = null;
		try
		{
			subKeys = this.getSubKeys("com.ixdaria.obx.cxp.cloud.Pattern");
		}
		catch (KeyNotFoundException ex)
		{
			return;
		}

		if (subKeys != null)
		{
			for (Iterator it = subKeys.iterator(); it.hasNext();)
			{
				Key key = (Key) it.next();
				if (key instanceof Pattern)
				{
					Pattern pattern = (Pattern) key;
					Pattern copyPattern = pattern.copy();
					this.patterns.add(copyPattern);
				}
			}
		}
	}

	public boolean equals(Object oTmp)
	{
		if ( (oTmp == null) || !(oTmp instanceof Filter))
			return false;

		Filter oFilter = (Filter) oTmp;

		if (!StringUtil.isEqual(this.filterId, oFilter.filterId))
			return false;

		if (!StringUtil.isEqual(this.filterName, oFilter.filterName))
			return false;

		if (!StringUtil.isEqual(this.filterType, oFilter.filterType))
			return false;

		if (!StringUtil.isEqual(this.topDir, oFilter.topDir))
			return false;

		if (this.include != oFilter.include)
			return false;

		if (this.only != oFilter.only)
			return false;

		if (this.applyToDir != oFilter.applyToDir)
			return false;

		if (this.applyToFile != oFilter.applyToFile)
			return false;

		if (!BackupUtil.equalLists(this.patterns, oFilter.patterns))
			return false;

		if (this.matchFullPathOnly != oFilter.matchFullPathOnly)
			return false;

		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Filter: ").append("ID = ").append(this.filterId).append(", ").append("Name = ").append(this.filterName).append(", ").append("Type = ").append(this.filterType).append(", ").append("Top Dir = ").append(this.topDir).append(", ").append("Include = ").append(this.include).append(", ").append("Only = ").append(this.only).append(", ").append("Apply To Dir = ").append(this.applyToDir).append(", ").append("Apply To File = ").append(this.applyToFile).append(", ").append("Pattern List = [").append(BackupUtil.listToString(this.patterns)).append("]").append(", ").append("Match Pattern Against Full Path Only = ").append(this.matchFullPathOnly);

		return sb.toString();
	}

	/**
	 * Returns a copy of this filter.
	 */
	public Filter copy()
	{
		return this.copyTo(new Filter());
	}

	/**
	 * Returns null for a null target; the target's allowMultiple is set to match this key.
	 */
	protected final Filter copyTo(Filter cfilter)
	{
		if (cfilter == null) return null;

		cfilter.setAllowMultiple(this.isAllowMultiple());

		cfilter.filterId = this.filterId;
		cfilter.filterName = this.filterName;
		cfilter.filterType = this.filterType;
		cfilter.topDir = this.topDir;
		cfilter.include = this.include;
		cfilter.only = this.only;
		cfilter.applyToDir = this.applyToDir;
		cfilter.applyToFile = this.applyToFile;

		// The resulting list holds the same Pattern objects as this filter, not copies of them.
		cfilter.patterns = copyPatterns(this.patterns, cfilter.patterns);

		cfilter.matchFullPathOnly = this.matchFullPathOnly;

		return cfilter;
	}

	/**
	 * A null source yields null and discards the target list; otherwise an existing target list
	 * object is reused.
	 */
	protected static ArrayList copyPatterns(ArrayList sourceList, ArrayList targetList)
	{
		if (sourceList == null) return null;

		if (targetList == null)
			targetList = new ArrayList(sourceList.size());
		else
			targetList.clear();

		targetList.addAll(sourceList);

		return targetList;
	}

	/**
	 * @param file
	 *            the File reference: file or directory
	 * @param ignoreCase
	 *            true: ignoring case
	 * @return int "1" : exclude this path "0" : include this path "2" : for folder which may include files (many sub filters) -1 : ignore (no matching case found for this filter)
	 */
	public final int getStatus2(File file, boolean ignoreCase)
	{
		// A "*" pattern on the top directory itself decides at once, before any drive or pattern
		// walk, but only for an existing file or directory the filter applies to.
		if (file != null && file.equals(new File(this.topDir)))
		{
			Pattern pattern;
			for (Iterator itPat = this.patterns.iterator(); itPat.hasNext();)
			{
				pattern = (Pattern) itPat.next();
				if ("*".equals(pattern.getPattern()))
				{
					if (this.applyToFile && file.isFile())
						return this.include ? 0 : 1;
					else if (this.applyToDir && file.isDirectory()) return this.include ? 0 : 1;
				}
			}
		}

		ArrayList listTopDirs = null;
		// A "*" or empty top directory stands for every drive DriveUtil lists, and each drive is
		// then tried as a top directory in turn.
		if ("*".equals(this.topDir) || "".equals(this.topDir))
			listTopDirs = DriveUtil.getDriveList();
		else
		{
			listTopDirs = new ArrayList();
			listTopDirs.add(this.topDir);
		}

		if (file == null)
			return -1; // nothing to check

		int status_return = -1;
		for (Iterator it_dir = listTopDirs.iterator(); it_dir.hasNext();)
		{
			String topDir = (String) it_dir.next();

			boolean hasMatch = false;
			// The A:\ and B:\ roots never match, and a filter that applies to neither files nor
			// directories matches nothing.
			if (!file.toString().equalsIgnoreCase("a:\\") && !file.toString().equalsIgnoreCase("b:\\") && (this.applyToFile || this.applyToDir))
			{
				// apply filter to files or directories or both
				if (topDir.equals("")) // filter apply to wildcard drive
					hasMatch = true;
				else
				{ // is full qualified path
					String sOriFile = file.toString();
					String sOtherFile = topDir;

					if (ignoreCase)
					{
						sOriFile = sOriFile.toLowerCase();
						sOtherFile = topDir.toLowerCase();
					}

					// the filter path length must be less or equal to the
					// compared path, and the filter path must be the path
					// itself or one of its parents
					if (sOtherFile.length() <= sOriFile.length() && matchesAncestorPath(file, sOtherFile))
						hasMatch = true;

					if (hasMatch) // before deep checking, need to check
					// whether checking path is on the same
					// drive
					{
						// The drive test only narrows a match. When both drives are equal, the UNC
						// paths must also be non-null and equal, or the match is dropped.
						boolean bSameDrive = true;
						String sDrive1 = NameDecoder.getDrive(sOtherFile);
						String sDrive2 = NameDecoder.getDrive(sOriFile);
						if (sDrive1 != null && sDrive1.equals(sDrive2))
						{
							// on same drive, then check UNC path
							String sUNC1 = NameDecoder.getUncShare(sOtherFile);
							String sUNC2 = NameDecoder.getUncShare(sOriFile);
							bSameDrive = sUNC1 != null && sUNC1.equals(sUNC2);
						}

						if (!bSameDrive)
							hasMatch = false;
					}

				}
			}

			if (hasMatch)
			{
				// Status 2 is only a fallback, since any pattern hit below returns 0 or 1 straight
				// away. Exclude filters without "only" leave the status at -1.
				if (this.include || this.only)
					status_return = 2; // no meaning (not
										// 0/1). just a flag

				boolean bFileIsFile = file.isFile();
				String sOriFileName = file.getName();
				// CUSTOM patterns are Java regexes matched against the whole string without
				// lowercasing, so ignoreCase has no effect here. An invalid regex throws
				// PatternSyntaxException.
				if (this.filterType.equals("CUSTOM"))
				{
					// use Reg ex for match
					for (Iterator itPat = this.patterns.iterator(); itPat.hasNext();)
					{
						Pattern pattern = (Pattern) itPat.next();
						PrintoutDebug.log("[Filter.getStatus] RegExp checking.... Pattern='" + pattern.getPattern() + "'");
						if (this.applyToFile && bFileIsFile)
						{
							if (java.util.regex.Pattern.matches(pattern.getPattern(), sOriFileName))
								return this.include ? 0 : 1;
							PrintoutDebug.log("[Filter.getStatus] RegExp not matched. Pattern='" + pattern.getPattern() + "'");
						}
						if (this.applyToDir)
						{
							String sOriDirName = null;
							// For a file the parent path is tested, so a regex on the full
							// directory path also catches the files inside it.
							if (file.isDirectory())
								sOriDirName = file.getAbsolutePath();
							else
								sOriDirName = file.getParent();

							if (sOriDirName != null && java.util.regex.Pattern.matches(pattern.getPattern(), sOriDirName))
							{
								return this.include ? 0 : 1;
							}
							// check upper level path
							if (!this.matchFullPathOnly)
							{
								File directory = file;
								File topDirFile = new File(topDir);
								while (directory != null)
								{
									if (!directory.isFile())
									{
										if (directory.equals(topDirFile))
											break;
										else
										{
											String lastDir = directory.getName();
											if (lastDir != null && java.util.regex.Pattern.matches(pattern.getPattern(), lastDir))
												return this.include ? 0 : 1;
										}
									}
									directory = directory.getParentFile();
								}
							}
						}
					}
				}
				else
				{
					for (Iterator itPat = this.patterns.iterator(); itPat.hasNext();)
					{
						Pattern pattern = (Pattern) itPat.next();
						String sPat = pattern.getPattern();
						if (this.applyToFile && bFileIsFile && this.matchesName(sOriFileName, sPat))
						{
							if (debugEnabled)
								PrintoutDebug.printDebug("Filter", "getStatus(File, boolean)", "sFilename='" + sOriFileName + "' sPattern='" + sPat + "' ReturnStatus='" + (this.include ? 0 : 1) + "'");
							return this.include ? 0 : 1;
						}

						// Unlike CUSTOM, ancestor folder names are always tested here, so
						// matchFullPathOnly has no effect for these types. Example: top dir C:\
						// with START_WITH pattern "tmp" matches C:\tmpdir\a.txt through its folder
						// name.
						if (this.applyToDir)
						{
							File directory = file;
							File topDirFile = new File(topDir);
							while (directory != null)
							{
								if (!directory.isFile())
								{
									if (directory.equals(topDirFile))
										break;
									else
									{
										String lastDir = directory.getName();
										if (lastDir != null && this.matchesName(lastDir, sPat))
										{
											if (debugEnabled)
												PrintoutDebug.printDebug("Filter", "getStatus(File, boolean)", "sDirName='" + lastDir + "' sPattern='" + sPat + "' ReturnStatus='" + (this.include ? 0 : 1) + "'");
											return this.include ? 0 : 1;
										}
									}
								}

								directory = directory.getParentFile();
							}
						}
					}
				}
			}
		}
		// Also reached when a top directory matched but the filter is neither include nor only.
		if (status_return == -1) // no top directory matched the path
		{
			if (debugEnabled)
				PrintoutDebug.printDebug("Filter", "getStatus(File, boolean)", "ReturnStatus='-1'");

			return -1;
		}

		if (debugEnabled)
			PrintoutDebug.printDebug("Filter", "getStatus(File, boolean)", "Path='" + file.getPath() + "' isDir=" + file.isDirectory() + "' bApply2Dir=" + this.applyToDir + "' bOnly=" + this.only + "' bInclude=" + (this.include ? 1 : 0) + "' iStatus=" + status_return + "'");

		// No pattern matched. A directory keeps status 2 so its contents are still scanned, and a
		// path that is neither file nor directory gets 2 as well. A file is decided only by an
		// "only" filter, with the opposite of its include flag: include-only gives 1 (exclude) and
		// exclude-only gives 0 (include).
		if (file.isDirectory() && !this.applyToDir)
			return status_return;
		else if (file.isFile())
		{
			if (this.only)
				return this.include ? 1 : 0;
			else
				return -1;
		}
		else
			return status_return; // it should be a directory
	}

	/**
	 * Case is folded only on Windows, whatever ignoreCase was passed to getStatus2. "*" matches
	 * every name; otherwise only asterisks at the edges are trimmed. START_WITH "abc*" matches
	 * "abcdef.txt", END_WITH "*.log" matches "app.log", and CONTAIN "*tmp*" matches "my.tmp.bak".
	 * An unknown filter type never matches.
	 */
	private boolean matchesName(String filename, String sPat)
	{
		if ("*".equals(sPat))
			return true;

		String lowerSPat = sPat;
		String lowerFilename = filename;
		if (AppConfig.IS_WINDOWS)
		{
			lowerSPat = sPat.toLowerCase();
			lowerFilename = filename.toLowerCase();
		}

		if (this.filterType.equals("START_WITH") && lowerFilename.startsWith(StringUtil.trimTrailing(lowerSPat, "*")))
			return true;
		else if (this.filterType.equals("END_WITH") && lowerFilename.endsWith(StringUtil.trimLeading(lowerSPat, "*")))
			return true;
		else if (this.filterType.equals("CONTAIN"))
		{
			lowerSPat = StringUtil.trimTrailing(lowerSPat, "*");
			lowerSPat = StringUtil.trimLeading(lowerSPat, "*");
			if (lowerFilename.indexOf(lowerSPat) != -1)
				return true;
		}

		return false;
	}

	/**
	 * Case is ignored on Windows only.
	 */
	public static int getListStatus(ArrayList filterList, File file)
	{
		return getListStatus(filterList, file, AppConfig.IS_WINDOWS);
	}

	/**
	 * @param file
	 *            the File reference: file or directory
	 * @param ignoreCase
	 *            true: ignoring case
	 * @return int : 1: exclude this path 0: include this path 2: folder which may include files -1: ignore
	 */
	public static int getListStatus(ArrayList filterList, File file, boolean ignoreCase)
	{
		// Among filters returning 0 or 1, the one with the longest top directory wins, and on a
		// tie the earlier one in the list. A 2 is kept only while no 0 or 1 has been seen and
		// never overrides one. Example: an exclude filter on C:\ (length 3) and an include filter
		// on C:\Data (length 7) that both match give 0.
		int rtn = -1;
		int topDirLength = -1;
		for (int i = 0; ( (filterList != null) && (i < filterList.size())); i++)
		{
			Filter filter = (Filter) filterList.get(i);
			int rtn_new = filter.getStatus2(file, ignoreCase);
			if (debugEnabled)
			{
				PrintoutDebug.printDebug("Filter", "getStatus(ArrayList, File, boolean)", "Path='" + file.getPath() + "' Filter='" + filter.toString() + "' TopDir='" + filter.topDir + "' iStatus='" + rtn_new + "'");
			}

			int filterTopDirLength = filter.topDir.length();
			if (rtn_new != -1) // has one matched filter
			{
				if ( (rtn_new == 2) && (rtn != 1) && (rtn != 0))
				{
					rtn = 2;
				}
				else if (rtn_new == 0)
				{
					if (topDirLength < filterTopDirLength)
					{
						rtn = 0;
						topDirLength = filterTopDirLength;
					}
				}
				else if (rtn_new == 1)
				{
					if (topDirLength < filterTopDirLength)
					{
						rtn = 1;
						topDirLength = filterTopDirLength;
					}
				}
			}
		}

		if (debugEnabled)
		{
			PrintoutDebug.printDebug("Filter", "getStatus(ArrayList, File, boolean)", "Path='" + file.getPath() + "' ReturnStatus='" + rtn + "'");
		}

		return rtn;
	}

	public static boolean isPathCovered(ArrayList filterList, String path)
	{
		File file = new File(path);
		return isCoveredByFilter(filterList, file);
	}

	/**
	 * Only non-file paths are compared, so a file path is never covered. The test is a plain
	 * prefix check either way on the absolute path, lowercased on Windows. A directory is covered
	 * when it lies under the top directory of an include or only filter, or is an ancestor of that
	 * top directory and so must be traversed to reach it.
	 */
	private static boolean isCoveredByFilter(ArrayList filterList, File file)
	{
		boolean rtn = false;
		for (int i = 0; i < filterList.size(); i++)
		{
			Filter filter = (Filter) filterList.get(i);
			// directory based comparison: the path lies under the filter's
			// top directory or the top directory lies under the path
			String filesPath = file.getAbsolutePath();

			// the A:\ and B:\ roots are never covered
			if (AppConfig.IS_WINDOWS && (filesPath.length() == 3) && (filesPath.toCharArray()[1] == ':') && (filesPath.toCharArray()[2] == '\\') && ( (filesPath.toCharArray()[0] == 'a') || (filesPath.toCharArray()[0] == 'A') || (filesPath.toCharArray()[0] == 'b') || (filesPath.toCharArray()[0] == 'B')))
			{
				return false;
			}

			if (!file.isFile())
			{
				String topDir = filter.topDir;

				if (AppConfig.IS_WINDOWS)
				{
					filesPath = filesPath.toLowerCase();
					topDir = filter.topDir.toLowerCase();
				}
				if ( ( (filesPath.startsWith(topDir)) || (topDir.startsWith(filesPath))) && (filter.include || filter.only))
				{ // a filter with neither include nor only set does not cover its top dir
					rtn = true;
					break;
				}
			}
		}
		return rtn;
	}

	/**
	 * Walks from the path up through its parents, looking for one equal to the filter path. The
	 * comparison ignores case on Windows and Mac and is exact elsewhere.
	 */
	private boolean matchesAncestorPath(File file, String filterPath)
	{
		while ( (file != null) && (filterPath != null))
		{
			String filePath = file.getPath();
			if (AppConfig.IS_WINDOWS)
			{
				if (filePath.equalsIgnoreCase(filterPath))
				{
					return true;
				}

				// Check on root dir as well (e.g. current file is "D:\" and filter is "D:")
				String absolutePath = file.getAbsolutePath();
				// On Windows a drive root ends the walk here; the answer is whether the filter
				// path plus a separator names that root.
				if (absolutePath.length() == 3 && absolutePath.charAt(1) == ':' && absolutePath.charAt(2) == '\\' && filterPath.length() == 2 && filterPath.charAt(1) == ':')
				{
					return filePath.equalsIgnoreCase(filterPath + File.separator);
				}
			}
			else if (AppConfig.IS_MAC)
			{
				if (filePath.equalsIgnoreCase(filterPath))
				{
					return true;
				}
			}
			else
			{
				if (filePath.equals(filterPath))
					return true;
			}
			file = file.getParentFile();
		}

		return false;
	}

	/**
	 * Returns copy() rather than a field-by-field Object.clone.
	 */
	public Object clone()
	{
		return this.copy();
	}
}
