/*
 * Holds the id, name and path every entry shares and writes them, with the subclass's type, into a
 * JSON object that subclasses extend.
 */
package com.ixdaria.nas.middleware;

import java.io.File;

import org.json.JSONObject;

/**
 * One entry of a file-station listing: its id (the name shown), the file name and the full path.
 */
public abstract class FileItem {
	protected final String id;
	protected final String name;
	protected final String path;

	protected FileItem(String id, String path) {
		this(id, new File(path).getName(), path);
	}

	protected FileItem(String id, String name, String path) {
		this.id = id;
		// An empty or null name falls back to the path; for example the path "/" has an empty file
		// name, so its name becomes "/".
		this.name = (name == null || name.isEmpty()) ? path : name;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/** "dir", "file", "link" or "share". */
	public abstract String getType();

	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		jo.put("name", name);
		jo.put("path", path);
		jo.put("type", getType());
		return jo;
	}
}
