/*
 * One count field is shared by every level of the recursion and reset by each list() call, so an
 * instance must run one listing at a time. rootPath is only kept for its getter.
 */
package com.ixdaria.nas.middleware;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.util.FileInfo;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists one folder for the file station: folders first, then files, by name; links become
 * LinkItems. With recursive set, sub-folders are listed into a "children" array down to depth
 * levels (0 = no limit); limit caps the number of entries of the whole listing (0 = no cap).
 */
public class DirectoryListing {
	private final String rootPath;
	private final String path;
	private final boolean showHidden;
	private final boolean recursive;
	private final int depth;
	private final int limit;
	private int count;

	public DirectoryListing(String rootPath, String path, boolean showHidden, boolean recursive, int depth, int limit) {
		this.rootPath = rootPath;
		this.path = path;
		this.showHidden = showHidden;
		this.recursive = recursive;
		this.depth = depth;
		this.limit = limit;
	}

	public String getRootPath() {
		return rootPath;
	}

	public JSONArray list() {
		count = 0;
		return list(new File(path), 1);
	}

	private JSONArray list(File dir, int level) {
		JSONArray out = new JSONArray();
		File[] children = dir.listFiles();
		// listFiles gives null when the path is not a readable folder, which yields an empty
		// array.
		if (children == null) {
			return out;
		}
		Arrays.sort(children, (a, b) -> {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			return a.getName().compareToIgnoreCase(b.getName());
		});
		for (File c : children) {
			// Once the shared count reaches the limit, this level stops, and every enclosing level
			// stops as it checks its next entry.
			if (limit > 0 && count >= limit) {
				break;
			}
			// Hidden names are skipped before counting, so they never use up the limit.
			if (!showHidden && c.getName().startsWith(".")) {
				continue;
			}
			String sPath = c.getPath();
			FileInfo info = FileUtil.getFile(sPath, false);
			FileItem item = (info != null && info.isLink()) ? new LinkItem(c.getName(), sPath) : new FileEntry(c.getName(), sPath);
			JSONObject jo = item.toJSON();
			count++;
			// Levels start at 1, so with depth 2 the top folders get children but their
			// sub-folders do not. Links are never descended into.
			if (recursive && c.isDirectory() && !(item instanceof LinkItem) && (depth <= 0 || level < depth)) {
				jo.put("children", list(c, level + 1));
			}
			out.put(jo);
		}
		return out;
	}
}
