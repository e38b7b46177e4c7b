/*
 * Takes its name from the caller instead of the path and always reports the type "share".
 */
package com.ixdaria.nas.middleware;

/**
 * A shared folder (an external volume of the NAS) of a file-station listing.
 */
public class ShareEntry extends FileItem {

	public ShareEntry(String id, String name, String path) {
		super(id, name, path);
	}

	@Override
	public String getType() {
		return "share";
	}

	@Override
	public String toString() {
		return "Share [Name:" + name + "] [Path:" + path + "]\n";
	}
}
