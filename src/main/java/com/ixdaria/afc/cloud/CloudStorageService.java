/*
 * Gives every storage session one shared SecureRandom and, through FolderEntry, the DEBUG flag,
 * both read from CloudConstants.
 */
package com.ixdaria.afc.cloud;

import java.security.SecureRandom;

/**
 * Common type of the REST storage sessions (com.alrero.backupcmd.AbstractRestStorage): the debug
 * flag and the random source their TLS contexts are made with.
 */
public interface CloudStorageService extends FolderEntry
{
	public static final SecureRandom SECURE_RANDOM = CloudConstants.secureRandom;
}
