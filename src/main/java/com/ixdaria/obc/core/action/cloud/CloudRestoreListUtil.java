package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.CloudIndexDb;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.DefaultProfile;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.alrero.backupcmd.CommandUtilBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class used to list the restore files of a cloud destination.
 * <p>
 * The caller supplies the CloudFileIndex whose index is read for the listing.
 */
public final class CloudRestoreListUtil implements CloudRestore
{
	/**
	 * One thread group is shared by every instance and is created when the class loads.
	 */
	private static final ThreadGroup		threadGroup;

	static
	{
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.CloudRestoreListUtil.debug"));
		com.ixdaria.obc.core.ProjectInfo.getResources();
		threadGroup = new ThreadGroup("CloudRestoreListUtil");
	}

	// Index source used for every listing made by this instance.
	private CloudFileIndex					cloud;

	public CloudRestoreListUtil(CloudFileIndex cloud)
	{
		@SuppressWarnings("unused")
		com.ixdaria.afc.util.ThreadCache _threadCache = new com.ixdaria.afc.util.ThreadCache(threadGroup, 1);
		// Fails at construction, because every listing reads the index through this field.
		if (cloud == null)
		{
			throw new RuntimeException("[CloudRestoreListUtil] RemoteBDB.Cloud cannot be null.");
		}
		this.cloud = cloud;
	}

	/**
	 * Retrieve a list of backup files contained in the current restore set under the given path.
	 *
	 * @param restoreSet   RestoreSet object containing data for the current restore operation
	 * @param source       path used when no UNIX path is given
	 * @param nixSource    UNIX path string
	 * @param restorePath  path in restore destination where files will be copied to
	 * @param scope        "ALL" lists all levels
	 * @return ArrayList containing RestoreFile objects that match the specified path string
	 */
	public final Collection listRestoreFiles(RestoreSet restoreSet, String source, String nixSource, String restorePath,
			String scope)
	{
		ArrayList remoteFileList = new ArrayList();
		DefaultProfile p = null;

		// Start 0 and limit -1 are passed, the profile is null and displayVersion is fixed to ALL.
		// The row count that comes back is discarded.
		collectFiles(restoreSet, remoteFileList, source, nixSource, 0, -1, "ALL", p, restorePath, scope);

		return remoteFileList;
	}

	/**
	 * Retrieve a list of backup files contained in the current restore set, for the folder path
	 * specified in <u>source</u> or <u>nixSource</u>. The whole listing is read; start and limit
	 * are not applied.
	 *
	 * @param restoreSet          RestoreSet object containing data for the current restore operation
	 * @param remoteFileList      list that RestoreFile objects will be stored in
	 * @param source              path used when no UNIX path is given
	 * @param nixSource           UNIX path string
	 * @param displayVersion      display mode passed to the index
	 * @param restorePath         path in restore destination where files will be copied to
	 * @param scope               "ALL" lists all levels
	 * @return The total number of results returned from the query.
	 */
	private int collectFiles(RestoreSet restoreSet, List remoteFileList, String source, String nixSource, int start, int limit,
			String displayVersion, DefaultProfile profile, String restorePath, String scope)
	{
		try
		{
			String currentJob = restoreSet.getCurrentJob();

			BackupFileFilter fileFilter = new BackupFileFilter();
			CloudIndexDb cloudFileIndex = this.cloud.getIndexDb();
			// A non-empty UNIX path wins over source; both null and empty fall back to source.
			String encodingSource = nixSource != null && !"".equals(nixSource) ? nixSource : source;
			Collection collection;
			int rows;
			// "ALL" lists every level under the path; any other scope lists only the files whose
			// parent is the path. Start 0 and limit -1 read everything.
			collection = listRows(cloudFileIndex, currentJob, encodingSource, fileFilter, "ALL".equals(scope));
			rows = collection.size();

			java.util.Iterator it = collection.iterator();

			while (it.hasNext())
			{
				RestoreFile downloadFile = new RestoreFile((BackupFile) it.next());

				String fullPath = downloadFile.getFullPath();
				if (StringSplitter.needsEncoding(fullPath))
				{
					// A path that needs encoding is replaced by an encoding of its UTF-8 bytes.
					fullPath = (fullPath == null ? "" : CommandUtilBase.encode(fullPath.getBytes("UTF8")));
				}

				String fileSeparator = downloadFile.getFileSeparator(restoreSet.getBackupSetType());
				// A null restorePath also takes this branch; only the empty string skips it.
				if (!"".equals(restorePath))
				{
					String localParent = encodingSource;
					if (!encodingSource.endsWith(fileSeparator))
					{
						// A separator is added only when missing. Example: source /data and name
						// a.txt give /data/a.txt.
						localParent += fileSeparator;
					}
					fullPath = localParent + downloadFile.getName();
					// The unchanged full path from the index is kept as the target path.
					downloadFile.setFileSystemObjectTargetPath(downloadFile.getFullPath());

				}

				downloadFile.setFullPath(fullPath);

				String exMailPath = downloadFile.getExMailFrom();
				if (StringSplitter.needsEncoding(exMailPath))
				{
					downloadFile.setExMailFrom(exMailPath);
				}

				exMailPath = downloadFile.getExMailTo();
				if (StringSplitter.needsEncoding(exMailPath))
				{
					downloadFile.setExMailTo(exMailPath);
				}

				exMailPath = downloadFile.getExMailSubject();
				if (StringSplitter.needsEncoding(exMailPath))
				{
					downloadFile.setExMailSubject(exMailPath);
				}

				// The first matching check decides the type, delta checksum first. A link that
				// matches none keeps its type.
				if (downloadFile.isLinkFile())
				{
					if (downloadFile.isLink2DeltaChecksum())
					{
						downloadFile.setType("CD");
					}
					else if (downloadFile.isLink2FullChecksum())
					{
						downloadFile.setType("C");
					}
					else if (downloadFile.isLink2DiffDelta())
					{
						downloadFile.setType("D");
					}
					else if (downloadFile.isLink2IncDelta())
					{
						downloadFile.setType("I");
					}
					else if (downloadFile.isLink2Full())
					{
						downloadFile.setType("F");
					}
				}

				// A file counts as latest when the index holds no newer version of it.
				downloadFile.setLatest(isLatest(cloudFileIndex, downloadFile));
				// Listing under the UNIX path: show the file under the source path and keep the original as virtual path.
				if (nixSource != null && !"".equals(nixSource))
				{
					String virtualPath = downloadFile.getFullPath();
					downloadFile.setFullPath(
							StringSplitter.replace(virtualPath, nixSource, source, 1));
					// The virtual path keeps the full path as it was before source was
					// substituted.
					downloadFile.setVirtualPath(virtualPath);
				}

				remoteFileList.add(downloadFile);
			}
			return rows;
		}
		catch (Throwable t)
		{
			// Any failure, checked or not, reaches the caller unwrapped.
			throw sneakyThrow(t);
		}
	}

	// The rows of the job group at or under the path (every level, or only the path's own level).
	private static Collection listRows(CloudIndexDb index, String job, String path, BackupFileFilter filter, boolean allLevels)
	{
		String base = path == null ? "" : path;
		while (base.length() > 1 && (base.endsWith("/") || base.endsWith("\\")))
		{
			base = base.substring(0, base.length() - 1);
		}
		ArrayList rows = new ArrayList();
		for (Iterator it = index.query(job, base, filter); it.hasNext(); )
		{
			BackupFile bf = (BackupFile) it.next();
			if (allLevels || base.equals(bf.getPath()) || base.equals(bf.getFullPath()))
			{
				rows.add(bf);
			}
		}
		return rows;
	}

	// A version is the latest when the index holds no current version of its path, or it is that version.
	private static boolean isLatest(CloudIndexDb index, RestoreFile file)
	{
		BackupFile current = index.getBackupFile(file.getFullPath());
		return current == null || "Current".equals(file.getInBackupJob());
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked and erased, so the original throwable is thrown as is. The
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
