package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.CloudFileIndexWrapper;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.ListUtil;
import com.alrero.backupcmd.RestoreExtra;
import com.alrero.backupcmd.TempDirPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * <b>RestoreSet</b> represents the collection of data that user wants to restore. 
 * In particular, it consists of the following: 
 * <ul>
 * <li> A collection of selected <code>RestoreFile</code> items. 
 * <li> A collection of candidate <code>RestoreFile</code> items. 
 * <li> A collection of <code>Filter</code> items. 
 * <li> A <code>BackupSetList.Info</code> item. 
 * <li> A destination ID. 
 * </ul> 
 * It also includes some other data. 
 */
public final class RestoreSet 
{
	private ProjectInfo projectInfo;
	private BackupSetInfo backupSetInfo;
	private String destinationId;
	private String backupSetDir;
	private CloudFileIndex connection;
	private CloudFileIndexWrapper wrapper;
	private ArrayList selectedFiles;
	private ArrayList candidateFiles;
	private ArrayList filters;
	private RestoreExtra extra = null;
	private String timestamp;
	private String currentJob = "Current";
	private boolean ready = true;
	
    private static String tempDirOverride;
	private static final String systemTempDir;	
	private Comparator comparator;
	
	static 
	{
		// Read once at class load. A null or empty property leaves no override, and any other
		// value is trimmed before use.
		tempDirOverride = System.getProperty("com.ixdaria.obc.core.profile.RestoreSet.DEBUG_ENFORCE_TEMPDIR");
		if (tempDirOverride != null && !"".equals(tempDirOverride))
		{
			tempDirOverride = tempDirOverride.trim();
		}
		else
		{
			tempDirOverride = null;
		}
		// Captured once at class load, so later changes to the property have no effect here.
		systemTempDir = System.getProperty("java.io.tmpdir");
	}
	
	/**
	 * Constructs an empty <b>RestoreSet</b> instance. 
	 */
	private RestoreSet()
	{
		// Both constructors go through here, so clones get the same ordering of file lists as the
		// original.
		comparator = new RestoreFileComparator();
	}
	
	/** Name and entries of a per-set permission profile (a RestoreSet made by name). */
	private String name;
	private ArrayList entries;

	/**
	 * Constructs a per-set permission profile: a name and its RestoreSetEntry list (empty until added).
	 */
	public RestoreSet(String name)
	{
		this();
		this.name = name;
		this.entries = new ArrayList();
	}

	public final String getName()
	{
		return name;
	}

	public final ArrayList getEntries()
	{
		return entries;
	}

	/**
	 * The listing of the set's restore files from the opened cloud file index.
	 */
	public final com.ixdaria.obc.core.action.cloud.CloudRestore getCloudRestore()
	{
		return new com.ixdaria.obc.core.action.cloud.CloudRestoreListUtil(getConnection());
	}

	/**
	 * The message resources of the set's restore.
	 */
	public final Object getMessages()
	{
		return ProjectInfo.getResources();
	}

	/**
	 * The Exchange version of the set: that of the Exchange server on this computer; "" for any set
	 * that is not an Exchange set, or when no supported Exchange server is installed.
	 */
	public final String getExchangeVersion()
	{
		if (!"Microsoft Exchange Server".equals(getBackupSetType())) return "";
		try
		{
			return com.ixdaria.afc.microsoft.MSExchangeBackupManager.getFullVersion();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Constructs a <b>RestoreSet</b> instance and opens its cloud file index. 
	 */
	private RestoreSet(ProjectInfo prj, BackupSetInfo bsi, String destID, String dontUseWrapperConstructor)
	{
		this();
		
		if (prj == null)
		{
			throw new IllegalArgumentException("[RestoreSet] " + "ProjectInfo cannot be null.");
		}
		
		if (bsi == null)
		{
			throw new IllegalArgumentException("[RestoreSet] " + "BackupSetList.Info cannot be null.");
		}
		
		if (destID == null)
		{
			throw new IllegalArgumentException("[RestoreSet] " + "Destination ID cannot be null.");
		}
		
		this.projectInfo = prj;
		this.backupSetInfo = bsi;
		this.destinationId = destID;
		
		// Filled in by the public constructor only after the cloud file index has opened.
		backupSetDir = null;
		
		// Takes part in equals, so two sets built separately normally compare unequal.
		timestamp = Long.toString(System.currentTimeMillis());
		
		selectedFiles = new ArrayList();
		candidateFiles = new ArrayList();
		filters = new ArrayList();
		
		// Must run after the three fields above are set, because getBackupSet and the destination
		// lookup read them. It throws a RuntimeException if the backup set, its project or the
		// destination cannot be found.
		createRemoteBDB();
	}	
	
	/**
	 * Constructs a <b>RestoreSet</b> with the specified <code>ProjectInfo</code>, 
	 * <code>BackupSetInfo</code> and destination ID. 
	 * 
	 * @param	prj					The specified <code>ProjectInfo</code>.
	 * @param	bsi					The specified <code>BackupSetInfo</code>.
	 * @param	destID				The specified destination ID. 
	 */
	public RestoreSet(ProjectInfo prj, BackupSetInfo bsi, String destID)
	{
		this(prj, bsi, destID, null);
		
		BackupSetType bs = getBackupSet();
		backupSetDir = bs != null ? bs.getTempDir() : null;
	}
	
	/**
	 * Opens the cloud file index of the backup set at the destination of this restore set. 
	 */
	private void createRemoteBDB()
	{
		BackupSetType bs = getBackupSet();
		if (bs == null)
		{
			throw new RuntimeException("[RestoreSet.createRemoteBDB] BackupSet cannot be null.");
		}
		
		ProjectInfo prj = bs.getProjectInfo();
		if (prj == null)
		{
			throw new RuntimeException("[RestoreSet.createRemoteBDB] ProjectInfo cannot be null.");
		}
		
		AbstractDestination destination = bs.getDestinationList().getDestination(destinationId);
		if (destination == null)
		{
			throw new RuntimeException("[RestoreSet.createRemoteBDB] Cannot find the destination specified. ID: " + destinationId);
		}
		
		connection = prj.getRemoteBdb(bs, "", "", new BackupSetEvent(), destination);
		wrapper = new CloudFileIndexWrapper(connection);
	}
	
	/**
	 * Releases any resources of this run time data structure. 
	 */
	public final void close()
	{
		// The finally block clears both fields even if closing throws, so getConnection and
		// getWrapper return null afterwards.
		try
		{
			if (connection != null)
			{
				connection.finish(false);
			}
		}
		finally
		{
			connection = null;
			wrapper = null;
		}
	}
	
	/**
	 * Returns the connection to a cloud file index that restore operation is 
	 * using. 
	 * @return				The connection to a cloud file index that restore operation is using. 
	 */
	public final CloudFileIndex getConnection()
	{
		return connection;
	}
	
	/** The lister of the restore dates, times and files of this set's destination. */
	public final com.alrero.backup.CloudRestoreListUtil getCloudRestoreListUtil()
	{
		return new com.alrero.backup.CloudRestoreListUtil(connection);
	}

	/** The folder an application restore prepares its files in (under the cache directory; nothing is created here). */
	public final File getTempWorkingDir()
	{
		return new File(getCacheDirectory(), "working");
	}

	/**
	 * Returns the wrapper.
	 */
	public final CloudFileIndexWrapper getWrapper()
	{
		return wrapper;
	}
	
	/**
	 * Returns the destination ID.
	 */
	public final String getDestinationId()
	{
		return destinationId;
	}
	
	/**
	 * Sets the selected files.
	 */
	public final void setSelectedFiles(ArrayList selectedFiles)
	{
		this.selectedFiles = selectedFiles;
	}
	
	/**
	 * Returns sorted selected files.
	 * @return				The sorted selected files.
	 */
	public final ArrayList getSortedSelectedFiles()
	{
		// Sorts the stored list in place and returns that same list, not a copy.
		Collections.sort(selectedFiles, comparator);
		return selectedFiles;
	}
	
	/**
	 * Returns sorted candidate files.
	 * @return				The sorted candidate files.
	 */
	public final ArrayList getSortedCandidateFiles()
	{
		Collections.sort(candidateFiles, comparator);
		return candidateFiles;
	}
	
	/**
	 * Returns the restore paths.
	 */
	public final ArrayList getRestorePaths()
	{
		// Builds the restore roots: parents of selected files plus filter top directories, with
		// duplicates and nested paths removed.
		ArrayList l = new ArrayList(128);
		for (Iterator iter = selectedFiles.iterator(); iter.hasNext();)
		{
			RestoreFile rf = (RestoreFile) iter.next();
			String parentName = rf.getFullPath();
			
			// parent logic
			File file = new File(parentName);
			parentName = file.getParent();
			
			if (parentName == null)
			{
				// In a non-FILE set, a selected entry that has no parent collapses the whole
				// result to a single empty-path entry. In a FILE set, such an entry is skipped.
				if (!"FILE".equals(backupSetInfo.getType())) 
				{
					l.clear();
					l.add("");
					return l;
				}
			}
			else
			{
				// Paths are canonicalized only when path case is ignored and the set is not
				// Exchange or VMware. On IOException the uncanonicalized parent is kept.
				if (!"Microsoft Exchange Server".equals(backupSetInfo.getType()) &&
					!"VMware Virtualization".equals(backupSetInfo.getType()) &&
					AppConfig.ignorePathCase)
				{
					try
					{
						parentName = new File(parentName).getCanonicalPath();
					}
					catch (IOException ioe)
					{
						System.out.println(ioe.getMessage() + " : " + parentName);
					}
				}
				l.add(parentName);
			}
		}
		
		for (Iterator iter = filters.iterator(); iter.hasNext();)
		{
			Filter fl = (Filter) iter.next();
			String parentName = fl.getTopDir();					
			
			// parent logic
			String parent = new File(parentName).getParent();
			
			// Remove the ending "/" or "\" unless the path is a root. 
			if (parent != null && parentName.endsWith(File.separator))
			{
				parentName = parentName.substring(0, parentName.length() - 1);									
			}

			// If an absolute path, skip the roots "\\", "/" and their 
			// immediate children.
			if (parentName.startsWith("\\\\") || parentName.startsWith("/"))
			{
				if ("\\\\".equals(parentName) || "/".equals(parentName))
				{
					continue;
				}
				else if (new File(parentName).getParent().equals("\\\\") ||
						 new File(parentName).getParent().equals("/"))
				{
					continue;
				}
			}

			// parent logic
			File file = new File(parentName);
			
			if (AppConfig.ignorePathCase)
			{
    			try
    			{
    				// If canonicalization fails, the absolute path is used instead.
    				parentName = file.getCanonicalPath();
    			}
    			catch (Exception ioe)
    			{
    				parentName = file.getAbsolutePath();
    			}
			}
			l.add(parentName);
		}
		removeRedundantPaths(l);
		return l;
	}
	
	/**
	 * Removes duplicates and descendants. Each removal shifts indices, so the scan restarts from
	 * the beginning. Every pass removes one entry, so the loop ends. Example: ["/a/b", "/a", "/a"]
	 * becomes ["/a", "/a"] and then ["/a"].
	 */
	private void removeRedundantPaths(List paths)
	{
		boolean removeRedundantPathLoop;
		removeRedundantPathLoop = true;
		while (removeRedundantPathLoop)
		{
			removeRedundantPathLoop = false;
			for (int i = 0; i < paths.size(); i++)							
			{
				for (int j = i + 1; j < paths.size(); j++)
				{								
					String x = (String) paths.get(i);
					String y = (String) paths.get(j);
					File xF = new File(x);
					File yF = new File(y);
					
					// Of two equal paths, the earlier one is dropped.
					if (xF.equals(yF))
					{
						paths.remove(i);
						removeRedundantPathLoop = true;
						break;
					}
					else if (isParentPath(x, y))
					{
						// Keep both paths when they share the same parent directory. 
						if (yF.getParentFile() != null && xF.getParentFile() != null &&
							xF.getParentFile().equals(yF.getParentFile()))
						{
							continue;
						}
						paths.remove(i);
						removeRedundantPathLoop = true;
						break;
					}
					else if (isParentPath(y, x))
					{
						// Keep both paths when they share the same parent directory. 
						if (yF.getParentFile() != null && xF.getParentFile() != null &&
							xF.getParentFile().equals(yF.getParentFile()))
						{
							continue;
						}
						paths.remove(j);
						removeRedundantPathLoop = true;
						break;
					}
				}
				if (removeRedundantPathLoop) break;
			}
		}
	}
	
	/**
	 * Returns true if the specified file should be included in the restore set. 
	 * @param rf			The specified file.
	 * @return				True if the specified file should be included in 
	 * 						the restore set; false otherwise. 
	 */
    public final boolean shouldRestore(RestoreFile rf)
    {
        String fileName = rf.getFullPath();
        File file = new File(fileName);
        
        // Either the <code>RestoreEntry</code> is in the selected list and its time instance 
        // is not after any identical <code>RestoreEntry</code> in the candidate list; 
        // or a parent of it is in the selected list and both it and its parent are identical 
        // in the candidate list.         
        
        // The filters decide first: 0 keeps the file, 1 drops it.
        int status = Filter.getListStatus(filters, file);
        if (status == 0)
        {
            return true;
        }
        else if (status == 1)
        {
            return false;
        }
        
        // e is the deepest selected entry that is rf itself or one of its ancestors. With none, rf
        // is not restored.
        RestoreFile e = findNearestFile(rf, selectedFiles);
        if (e == null)
        {
            return false;
        }
        
        // c is the first candidate that matches rf, or its nearest matched ancestor, on all five
        // compared fields.
        RestoreFile c = findCandidate(rf);
        if (c == null)
        {
            return true;
        }
        
        // A strictly deeper selected entry wins. Example: selected "/a/b" with candidate "/a"
        // gives true, while selected "/a" with candidate "/a/b" gives false. Equal depth gives
        // false.
        if (e.getFullPath().length() > c.getFullPath().length())
        {
            return true;
        }
        
        return false;
    }	
	
	/**
	 * Returns the entry with the longest path that is rf or an ancestor of it. Of equal-length
	 * paths, the first in the list wins.
	 */
	private RestoreFile findNearestFile(RestoreFile rf, ArrayList files)
	{
		if (rf == null || files == null)
		{
			return null;
		}
		
		String fileToRestore = rf.getFullPath();
		File fileToRestoreFile = new File(fileToRestore);
		
		RestoreFile nearestFile = null;
		
		String nearestFileDirectory = "";
		
		for (Iterator iter = files.iterator(); iter.hasNext();)
		{
			RestoreFile candidateRestoreFile = (RestoreFile) iter.next();
			String candidateFullPath = candidateRestoreFile.getFullPath();
			
			if (isParentPath(fileToRestore, candidateFullPath) && 
				nearestFileDirectory.length() < candidateFullPath.length())
			{
				File candidateFullPathFile = new File(candidateFullPath);
				
				if (fileToRestoreFile.equals(candidateFullPathFile))
				{
					String backupJobToRestore = rf.getBackupJob();
					String candidateBackupJob = candidateRestoreFile.getBackupJob();
					
					// "ALL" on either side matches any job, and the epoch-style job name does the
					// same. Otherwise the jobs must be equal.
					if ("ALL".equals(backupJobToRestore) || "ALL".equals(candidateBackupJob))
					{
						backupJobToRestore = "ALL";
						candidateBackupJob = "ALL";
					}
					
					if ("1970-01-01-00-00-00".equals(backupJobToRestore) ||
				  		"1970-01-01-00-00-00".equals(candidateBackupJob))
					{
						backupJobToRestore = "1970-01-01-00-00-00";
						candidateBackupJob = "1970-01-01-00-00-00";
					}
		      	
					if (backupJobToRestore.equals(candidateBackupJob))
					{
						nearestFileDirectory = candidateFullPath;
						nearestFile = candidateRestoreFile;
					}
				}
				else
				{
					// An ancestor that shares rf's parent directory is passed over.
					if (fileToRestoreFile.getParentFile() != null && candidateFullPathFile.getParentFile() != null && 
						fileToRestoreFile.getParentFile().equals(candidateFullPathFile.getParentFile()))
					{
			        	continue;
					}			
					
					nearestFileDirectory = candidateFullPath;
					nearestFile = candidateRestoreFile;
				}
	        }
	    }
		return nearestFile;
	}		
	
	/**
	 * Walks from rf up through getParentRestoreFile. The first candidate equal on path, backup
	 * job, in-backup job, full backup job and type is returned.
	 */
	private RestoreFile findCandidate(RestoreFile rf)
	{
		RestoreFile parent = rf;
		while (parent != null)
		{
			for (Iterator iter = candidateFiles.iterator(); iter.hasNext();)
			{
				RestoreFile curr = (RestoreFile) iter.next();
				
				// confirm both instances are identical
				boolean cond = true;
				cond = cond && parent.getFullPath().equals(curr.getFullPath());
				cond = cond && parent.getBackupJob().equals(curr.getBackupJob());
				cond = cond && parent.getInBackupJob().equals(curr.getInBackupJob());
				cond = cond && parent.getFullBackupJob().equals(curr.getFullBackupJob());
				cond = cond && parent.getType().equals(curr.getType());
				
				if (cond)
				{
					return curr;
				}				
			}
			parent = parent.getParentRestoreFile();
		}
		return null;
	}	
	
	/**
	 * Returns a string representation of this data structure.
	 * @return				A string representation of this data structure.
	 */
	public final String toString()
	{
		return backupSetInfo.getName();
	}
	
	/** 
	 * Returns true if the second path is exactly the same as 
	 * or an ancestor directory of the first path; false otherwise. 
	 */
	private final boolean isParentPath(String bigger, String smaller)
	{
		// A longer "smaller" path can never be the same as or above "bigger".
		if (bigger == null || smaller == null || smaller.length() > bigger.length())
		{
			return false;
		}	
		
		char[] c1 = bigger.toCharArray();
		char[] c2 = smaller.toCharArray();
		int len1 = bigger.length();
		int len2 = smaller.length();
		int p;
		for (p = 0; p < len1 && p < len2; p++)
		{
			char ch1 = c1[p];
			char ch2 = c2[p];
			if (ch1 != ch2)
			{
				// letters differing only in ASCII case match when path case is ignored
				if (AppConfig.ignorePathCase)
				{
					// Only ASCII A to Z fold to a to z. Other letters must match exactly.
					if ((ch1 + 32 == ch2 && 'A' <= ch1 && ch1 <= 'Z' && 'a' <= ch2 && ch2 <= 'z') || 
						(ch2 + 32 == ch1 && 'A' <= ch2 && ch2 <= 'Z' && 'a' <= ch1 && ch1 <= 'z'))
					{
						continue;
					}
				}
				return false;			
			}
		}
		
		// The names are swapped here: "parent" is the shorter path.
		String parent = smaller;
		String child = bigger;
		
		if (bigger.equals(parent))
		{
			return true;
		}
		
		// A prefix match alone is not enough, so the ancestors of the longer path are checked with
		// File.equals. Example: ("/a/b/c", "/a") is true, but ("/ab", "/a") is false because the
		// only ancestor of "/ab" is "/".
		File parentFile = new File(child).getParentFile();
		File childFile = new File(parent);
		while (parentFile != null)
		{	
			if (parentFile.equals(childFile))
			{
				return true;
			}
			parentFile = parentFile.getParentFile();
		}
		return false;
	}
	
	/**
	 * Gets the backup set.
	 */
	public final BackupSetType getBackupSet()
	{
		return projectInfo.getProfile().getBackupSet(backupSetInfo.getId());
	}	
	
	/**
	 * Getter of the backup set name
	 */
	public final String getBackupSetName()
	{
		return backupSetInfo.getName();
	}
	
	/**
	 * Gets the ID of the backup set.
	 * @return				The ID of the backup set.
	 */
	public final String getBackupSetId()
	{
		return backupSetInfo.getId();
	}
	
	/**
	 * Gets the <b>Current</b> backup job selected for restore.
	 * @return				The <b>Current</b> backup job selected for restore.
	 */
	public final String getCurrentJob()
	{
		return currentJob;
	}
	
	/**
	 * Sets the <b>Current</b> backup job selected for restore.
	 */
	public final void setCurrentJob(String currentJob)
	{
		this.currentJob = currentJob;
	}
	
	/**
	 * Gets the backup set type for this restore set.
	 * @return				The backup set type for this restore set.
	 */
	public final String getBackupSetType()
	{
		return backupSetInfo.getType();
	}
	
	public final String getBackupSetDir()
	{
		return backupSetDir;
	}
	
	/**
	 * Gets the label of the backup set.
	 * @return				The label of the backup set.
	 */
	public final String getBackupSetLabel()
	{
		return backupSetInfo.getLabel();
	}
	
	/**
	 * Indicates whether this restore set is the same as the passed in restore set. 
	 * @param	o			The specified object to compare. 
	 * @return				True if this restore set is the same as the 
	 *						passed in restore set; false otherwise. 
	 */
	public final boolean equals(Object o)
	{
		if (o == null || !(o instanceof RestoreSet))
		{
			return false;
		}
		
		RestoreSet rs = (RestoreSet) o;
		boolean cond = true;
		cond = cond && (projectInfo == null ? rs.projectInfo == null : projectInfo.equals(rs.projectInfo));
		cond = cond && StringSplitter.isEqual(timestamp, rs.timestamp);
		cond = cond && ListUtil.equalLists(selectedFiles, rs.selectedFiles);
		cond = cond && ListUtil.equalLists(candidateFiles, rs.candidateFiles);
		cond = cond && ListUtil.equalLists(filters, rs.filters);
		cond = cond && (backupSetInfo == null ? rs.backupSetInfo == null : backupSetInfo.equals(rs.backupSetInfo));
		cond = cond && StringSplitter.isEqual(destinationId, rs.destinationId);
		cond = cond && StringSplitter.isEqual(backupSetDir, rs.backupSetDir);
		cond = cond && (connection == null ? rs.connection == null : connection.equals(rs.connection));
		cond = cond && StringSplitter.isEqual(currentJob, rs.currentJob);
		cond = cond && ready == rs.ready;
		cond = cond && (extra == null ? rs.extra == null : extra.equals(rs.extra));
		return cond;
	}
	
	/**
	 * Creates a copy of this restore set. 
	 * @return				A copy of this restore set. 
	 */
	public final Object clone()
	{
		// The private constructor opens no new index. The copy shares projectInfo and connection,
		// and wrapper is not set, so the copy's getWrapper returns null.
		RestoreSet rs = new RestoreSet();
		
		rs.projectInfo = projectInfo;
		rs.timestamp = timestamp;
		
		rs.selectedFiles = copyFiles(selectedFiles);
		rs.candidateFiles = copyFiles(candidateFiles);
		ArrayList filterCopy = new ArrayList();
		for (Iterator iter = filters.iterator(); iter.hasNext();)
		{
			Filter fl = (Filter) iter.next();
			filterCopy.add(fl.copy());
		}
		rs.filters = filterCopy;
		rs.backupSetInfo = (BackupSetInfo) backupSetInfo.clone();
		rs.destinationId = destinationId;
		rs.backupSetDir = backupSetDir;
		
		rs.connection = connection;
		rs.currentJob = currentJob;
		rs.ready = ready;
				
		rs.extra = extra != null ? (RestoreExtra) extra.clone() : null;		
		return rs;
	}
	
	/**
	 * Each entry is cloned, so changes to the copy's entries do not reach this set.
	 */
	private static ArrayList copyFiles(ArrayList files)		
	{
		ArrayList copy = new ArrayList();
		for (Iterator iter = files.iterator(); iter.hasNext();)
		{
			RestoreFile rf = (RestoreFile) iter.next();
			copy.add(rf.clone());
		}
		return copy;
	}
	
	/**
	 * Returns true if the specified path is kept by the filters, or if its nearest 
	 * matching ancestor is found in the selected files rather than in the 
	 * candidate files. 
	 */
	public final boolean isSelected(String path)
	{
	   String fileName = path;
	   File file = new File(fileName);
	   
	   // The filters decide first: 0 keeps the path, 1 drops it.
	   int status = Filter.getListStatus(filters, file);
	   if (status == 0)
	   {
		   return true;
	   }
	   else if (status == 1)
	   {
		   return false;
	   }
	   
	   // util holds the longest path matched so far. It starts empty, so any match is longer.
	   ArrayUtil util = new ArrayUtil("");
	   boolean found;
	   // The deepest match across both lists decides. Example: for "/a/b/c", selected "/a" with
	   // candidate "/a/b" gives false, and selected "/a/b" with candidate "/a" gives true. On
	   // equal depth the selected entry wins, because the candidate is not longer.
	   found = matchAncestors(fileName, selectedFiles, true, util, false);
	   found = matchAncestors(fileName, candidateFiles, false, util, found);
	   return found;
	}
	
	private boolean matchAncestors(
				String path,
				ArrayList list,
				boolean change,
				ArrayUtil util,
				boolean found)
	{
		for (Iterator iter = list.iterator(); iter.hasNext();)
		{
			RestoreFile rf = (RestoreFile) iter.next();
			String candidate = rf.getFullPath();
			if (isParentPath(path, candidate))
			{
				// Skips matches that are not deeper than the best one so far.
				if (path.length() < candidate.length() ||
					util.get().length() >= candidate.length())
				{
					continue;
				}
				File file = new File(candidate);
				File tmp = new File(path);
				while (tmp != null)
				{
					if (tmp.equals(file))
					{
						found = change;
						util.set(candidate);
						break;
					}
					tmp = tmp.getParentFile();
				}
			}
		}
		return found;
	}
	
	/**
	 * True only if some entry lies strictly below path. An entry equal to path does not count.
	 */
	private boolean containsPath(String path, ArrayList files)
	{
		File file = new File(path);
		for (Iterator iter = files.iterator(); iter.hasNext();)
		{
			RestoreFile rf = (RestoreFile) iter.next();
			String candidate = rf.getFullPath();
			if (isParentPath(candidate, path))
			{
				if (candidate.length() <= path.length())
				{
					continue;
				}
				File tmp = new File(candidate);
				while (tmp != null)
				{
					if (tmp.equals(file))
					{
						return true;
					}
					tmp = tmp.getParentFile();
				}
			}
		}
		return false;
	}
	
	/**
	 * Whether the restore takes the entry (isSelected of its path).
	 */
	public final boolean isSelected(RestoreFile rf) throws IOException
	{
		return isSelected(rf.getFullPath());
	}
	
	/**
	 * Whether the choice below the entry differs from its own: some entry under it is selected
	 * or deselected on its own (isKnownPath of its path).
	 */
	public final boolean isPartial(RestoreFile rf) throws IOException
	{
		return isKnownPath(rf.getFullPath());
	}
	
	/**
	 * Returns true if a selected or candidate file lies below the specified path.
	 */
	public final boolean isKnownPath(String path)
	{
		if (containsPath(path, selectedFiles) || containsPath(path, candidateFiles))
		{
			return true;
		}
		return false;
	}
	
	public final File getBaseDirectory()
	{
		// TempDirPolicy.useSystemTempDir forces the system temporary directory regardless of the
		// backup set.
		if (TempDirPolicy.useSystemTempDir)
		{
			return new File(systemTempDir);
		}
		else
		{
			// Use the backup set's directory if it exists, else the system temporary directory.
			UserProfile up = projectInfo.getProfile();
			BackupSetType bs = up != null ? up.getBackupSet(backupSetInfo.getId()) : null;
			File bd = bs != null ? new File(bs.getTempDir()) : null;
			
			return bd != null && NameDecoder.exists(bd) ? bd : new File(systemTempDir); 
		}
	}
	
	/**
	 * Gets the root of directory where temporary stuff is stored. 
	 * @return				the root of directory where temporary stuff is stored. 
	 */
	public final File getCacheDirectory()
	{
		String cache = "RestoreSet";
		
		File om = getBaseDirectory();
		// The override replaces the base directory, but getBaseDirectory is still evaluated first.
		if (tempDirOverride != null)
		{	
			om = new File(tempDirOverride);
		}
		
		// Example: base "/tmp" and backup set ID "123" give "/tmp/RestoreSet/123". Nothing is
		// created here.
		File stat = new File(om, cache);
		File root = new File(stat, backupSetInfo.getId());
		return root;
	}
	
	/**
	 * Returns the <code>ProjectInfo</code> instance.
	 * @return				The <code>ProjectInfo</code> instance.
	 */
	public final ProjectInfo getProjectInfo()
	{
		return projectInfo;
	}
	
	/**
	 * Ensures the specified directory is available. 
	 * @return				True if the directory is available; false otherwise. 
	 */
	public static boolean ensureDirectory(File dir)
	{
		// An existing path returns true without further checks. Any exception from mkdirs gives
		// false.
		if (!NameDecoder.exists(dir))
		{
			try
			{
				NameDecoder.mkdirs(dir);
				return NameDecoder.exists(dir);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true if the specified directory is writable.
	 * @return				True if the specified directory is writable; false otherwise. 
	 */
	public final boolean isDirectoryWritable(File root)
	{
		// Makes sure root exists and a test file can be written into it. 
		if (!ensureDirectory(root))
		{
			return false;
		}
		
		// The fixed name means an existing Test.tmp in root is overwritten and then deleted.
		File f = new File(root, "Test.tmp"); 
		try
		{
			OutputStream os = new FileOutputStream(f);
			try
			{
				os.write(1);
			}
			finally
			{
				os.close();
				f.delete();
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}		
	}
}
