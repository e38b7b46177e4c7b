/*
 * Declares the folder-copy contract between the server's storage and the local disk, plus two
 * static helpers: one prefixes log text with the interface tag, and one creates a fresh, mutable,
 * empty options map for each transfer's server calls.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.FileNameFilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Copies a folder between the backup server's storage of the user and this machine.
 */
public interface ObsTransport
{
	/**
	 * Makes the local folder a copy of the server folder (download), with the files that the
	 * filter takes.
	 *
	 * @param context the request options of the server calls
	 * @param message what the transfer is, for its log and errors
	 * @param remotePath the server folder, below the user's storage
	 * @param recursive whether the sub-folders are copied too
	 * @param deleteRemote whether the server's files are removed once copied
	 * @param localPath the local folder
	 * @param overwrite whether a local file that is there is replaced
	 * @param deleteExtra whether local files that the server folder does not hold are removed
	 * @param listener told of each copied file (its path below the folders, its size), may be null
	 * @param upload true copies the other way, from this machine to the server
	 * @param filter the names taken, null for every name
	 * @return the bytes copied
	 */
	long mirror(Map<String, Object> context, String message, String remotePath, boolean recursive, boolean deleteRemote,
		String localPath, boolean overwrite, boolean deleteExtra, BiConsumer<String, Long> listener, boolean upload, FileNameFilter filter)
		throws IOException;

	static String createMessage(String text)
	{
		// For example, "copy failed" becomes "[ObsTransport] copy failed".
		return "[ObsTransport] " + text;
	}

	/** The options of a transfer's server calls: none beyond the login. */
	static Map<String, Object> defaultContext()
	{
		// Returns a new map on each call, so options one transfer adds cannot leak into another.
		return new HashMap<String, Object>();
	}
}
