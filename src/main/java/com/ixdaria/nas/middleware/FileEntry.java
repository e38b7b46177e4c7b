/*
 * Reads the file's kind, size and modification time once at construction, so the entry reflects
 * the disk at that moment; toJSON adds them to the base fields.
 */
package com.ixdaria.nas.middleware;

import java.io.File;

import org.json.JSONObject;

/**
 * A file or folder (volumes are folders) of a file-station listing.
 */
public class FileEntry extends FileItem {
	private final boolean directory;
	private final long size;
	private final long lastModified;

	public FileEntry(String id, String path) {
		super(id, path);
		File f = new File(path);
		this.directory = f.isDirectory();
		// Folders always report size 0, and a missing file gives 0 for both size and time, as
		// java.io.File does.
		this.size = directory ? 0 : f.length();
		this.lastModified = f.lastModified();
	}

	public boolean isDirectory() {
		return directory;
	}

	@Override
	public String getType() {
		return directory ? "dir" : "file";
	}

	@Override
	public JSONObject toJSON() {
		JSONObject jo = super.toJSON();
		jo.put("size", size);
		jo.put("lastModified", lastModified);
		return jo;
	}

	@Override
	public String toString() {
		return (directory ? "Dir" : "File") + " [Name:" + name + "] [Path:" + path + "]\n";
	}
}
