/*
 * Builds a JSON array describing either the storage volumes, when the path is "/", or the contents
 * of one directory. The array is computed once on the first getList call and cached, and toString
 * prints only that cache. For volumes on QNAP, /etc/mtab is read first so that only mounted,
 * non-hidden directories are kept, followed by mounted entries under "external". Other platforms
 * keep directories whose names start with "volume". Directory listings are delegated to
 * DirectoryListing.
 */
package com.ixdaria.nas.middleware;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.fsutil.ChildFile;
import com.ixdaria.ani.fsutil.DirectoryIterator;
import com.ixdaria.ani.util.FileInfo;
import com.ixdaria.ani.util.Platform;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONArray;

public class FileStationListing {
	private final String rootPath;
	private final boolean recursive;
	private final int depth;
	private final int limit;
	/**
	 * Null until getList runs. It is never invalidated, so later file system changes are not seen
	 * by the same instance.
	 */
	private JSONArray cachedList;

	/**
	 * Passes 0 for both depth and limit.
	 */
	public FileStationListing(String sPath, boolean isFullPath) {
		this(sPath, isFullPath, 0, 0);
	}

	public FileStationListing(String sPath, boolean isFullPath, int depth, int limit) {
		this.rootPath = sPath;
		this.recursive = isFullPath;
		this.depth = depth;
		this.limit = limit;
	}

	public JSONArray getList() {
		if (cachedList == null) {
			// Only the exact string "/" selects the volume listing; every other path must be a
			// directory.
			cachedList = (rootPath.equals("/")) ? listVolumes() : listDirectory();
		}
		return cachedList;
	}

	private JSONArray listVolumes() {
		boolean isQNAP = Platform.isQNAP;
		ArrayList<String> mtabList = new ArrayList<>();
		if (isQNAP) {
			try {
				// Each mtab line is split on spaces, and its second field, the mount point, is
				// collected for the contains checks below. Any read failure is rethrown as a
				// RuntimeException.
				BufferedReader reader = new BufferedReader(new FileReader("/etc/mtab"));
				try {
					String m;
					while ((m = reader.readLine()) != null) {
						String[] fields = StringUtil.split(m, " ");
						mtabList.add(fields[1]);
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		JSONArray volumeList = new JSONArray();

		DirectoryIterator boutique = DirectoryIterator.open(rootPath);
		try {
			while (boutique.hasNext()) {
				ChildFile n = (ChildFile) boutique.next();
				String sID = n.getName();
				String sPath = n.getPath();

				// On QNAP, a child is kept when it is a directory, its name does not start with
				// '.', and its path appears among the mount points. Elsewhere, the name must start
				// with "volume".
				if (n.isDirectory() && (isQNAP
					? !sID.startsWith(".") && mtabList.contains(sPath)
					: sID.startsWith("volume"))) {
					FileEntry fe = new FileEntry(sID, sPath);
					volumeList.put(fe.toJSON());
				}
			}
		} finally {
			boutique.close();
		}

		// External mounts are appended after the regular volumes, as ShareEntry objects whose id
		// and name are both the directory name.
		if (isQNAP) {
			DirectoryIterator externalBoutique = DirectoryIterator.open(rootPath + "/external");
			try {
				while (externalBoutique.hasNext()) {
					ChildFile n = (ChildFile) externalBoutique.next();
					String sID = n.getName();
					String sPath = n.getPath();

					if (n.isDirectory() && !sID.startsWith(".") && mtabList.contains(sPath)) {
						ShareEntry se = new ShareEntry(sID, sID, sPath);
						volumeList.put(se.toJSON());
					}
				}
			} finally {
				externalBoutique.close();
			}
		}
		return volumeList;
	}

	/**
	 * Lists the content of rootPath, which has to be a directory
	 * @return
	 */
	private JSONArray listDirectory() {
		FileInfo n = FileUtil.getFile(rootPath, false);

		// Any non-directory path fails here with a RuntimeException naming the path.
		if (!n.isDir()) {
			throw new RuntimeException("Path is not DIR, sRootPath=" + rootPath);
		}
		DirectoryListing ds = new DirectoryListing(rootPath, rootPath, false, recursive, depth, limit);
		return ds.list();
	}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("FileStation [Path:").append(rootPath).append("]\n\n");
			// If getList has not been called yet, only the header line is printed.
			if (cachedList != null) {
				for (int i = 0; i < cachedList.length(); i++) {
					Object entry = cachedList.get(i);
					sb.append(entry.toString());
				}
			}
			return sb.toString();
		}
}
