/*
 * Joins folder and entry name with java.io.File, e.g. "/data" and "a.txt" give "/data/a.txt" on
 * Unix.
 */
package com.ixdaria.afc.cloud;

import java.io.File;

/**
 * Names the local file that a folder and an entry of it stand for (the key transfers record a
 * local file under).
 */
public class FileLocator
{
	public String locate(String folder, FileAttribute entry)
	{
		return new File(folder, entry.getName()).getPath();
	}
}
