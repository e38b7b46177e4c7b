/*
 * Lists the entries directly under one folder of a backup set's index, narrowed by a wildcard name
 * filter and an optional folders-only type. A manager built with the protected constructor has no
 * index, so its listFiles throws IllegalStateException unless a subclass overrides it.
 */
package com.ixdaria.obx.core.restore;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.CloudIndexDb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the backup of a backup set for restore, from the set's index.
 */
public class RestoreManager
{
	private final CloudIndexDb index;

	public RestoreManager(CloudIndexDb index)
	{
		this.index = index;
	}

	/**
	 * A manager whose listing a subclass provides.
	 */
	protected RestoreManager()
	{
		this(null);
	}

	/**
	 * The entries directly under the folder in a job group ("" = the current one) whose names match
	 * the filter ("" = all; "*" and "?" wildcards); type "T" lists folders only, "ALL" every entry.
	 * The canonical path names the same folder and is not needed with the index.
	 */
	public List<RestoreFile> listFiles(String job, String path, String canonicalPath, String filter, String type) throws Exception
	{
		if (index == null) {
			throw new IllegalStateException("[RestoreManager.listFiles] No backup index");
		}
		// The filter is quoted as a literal, and each wildcard closes the quote, inserts a regex
		// piece and reopens it. For example, "a*.txt" becomes \Qa\E.*\Q.txt\E, which matches the
		// whole name "abc.txt" or "A.TXT".
		Pattern names = filter == null || filter.length() == 0 ? null
			: Pattern.compile(Pattern.quote(filter).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
		List<RestoreFile> files = new ArrayList<RestoreFile>();
		// A null or empty job is queried as "Current".
		for (Iterator it = index.query(job == null || job.length() == 0 ? "Current" : job, path, null); it.hasNext(); ) {
			BackupFile bf = (BackupFile) it.next();
			// An entry is kept only when its parent path is exactly path and its full path is
			// longer, which drops the folder itself. With type BackupFile.TYPE_DIR, only folders
			// are then kept.
			if (bf.getPath().equals(path) && bf.getFullPath().length() > path.length() && (!BackupFile.TYPE_DIR.equals(type) || bf.isDir())
				&& (names == null || names.matcher(bf.getName()).matches())) {
				// Entries that are already RestoreFile objects are reused; the others are wrapped.
				files.add(bf instanceof RestoreFile ? (RestoreFile) bf : new RestoreFile(bf));
			}
		}
		return files;
	}
}
