/*
 * Has no fields, so every instance is the same default.
 */
package com.ixdaria.afc.bfs;

/**
 * How the entries of a file set are listed and counted: the set's own options, handed to its
 * listings and statistics. The defaults list the entries as the index holds them.
 */
public class BackupFileOptions
{
	public BackupFileOptions()
	{
	}
}
