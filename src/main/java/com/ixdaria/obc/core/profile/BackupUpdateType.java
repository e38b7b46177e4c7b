/*
 * Enumerates change kinds; reordering the constants changes both their ordinals and the order
 * changes are handed out.
 */
package com.ixdaria.obc.core.profile;

/**
 * The kind of a change in the per-run change table. The change table hands changes out in the
 * order of these constants (its keys sort by ordinal).
 */
public enum BackupUpdateType
{
	NONE,
	GENERATE_DELTA,
	NEW_DIR,
	NEW_FILE,
	NEW_FILE_SYSTEM_OBJECT_DIR,
	NEW_FILE_SYSTEM_OBJECT_FILE,
	DIRECTORY,
	MODIFIED,
	PERMISSION,
	UPDATE,
	UPDATE_PERMISSION,
	UPDATE_HEADER,
	MOVE,
	DELETE_FILE,
	DELETE_DIR,
	DELETE_FILE_SYSTEM_OBJECT_FILE,
	DELETE_FILE_SYSTEM_OBJECT_DIR,
	FINISH;

	/**
	 * Cached once because values() builds a new array on each call; index it by ordinal to map a
	 * number back to a constant.
	 */
	public static final BackupUpdateType[] VALUES = values();
}
