/*
 * A file item for a link that also records where the link points.
 */
package com.ixdaria.nas.middleware;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.util.FileInfo;

public class LinkItem extends FileItem {
	private final String target;

	public LinkItem(String id, String path) {
		super(id, path);
		FileInfo chlidFile = FileUtil.getFile(path, false);
		// For a symbolic link the resolved target's absolute path is stored; for any other file
		// its own absolute path is stored.
		target = chlidFile.isLink() ? chlidFile.getTargetAbsolutePath() : chlidFile.getAbsolutePath();
	}

	public String getTarget() {
		return target;
	}

	@Override
	public String getType() {
		return "link";
	}

	@Override
	public org.json.JSONObject toJSON() {
		// Adds "target" to the JSON built by FileItem.
		return super.toJSON().put("target", target);
	}

	@Override
	public String toString() {
		return "Link [Name:" + name + "] [Path:" + path + "] [Target:" + target + "]\n";
	}

}
