/*
 * Names each action a backup job can take on a change-list entry and groups these actions through
 * predicates, so callers can test whole families (new, updated, copied, deleted) instead of single
 * constants. The order of declaration is part of the contract, because comparisons against
 * NEW_FILE's ordinal depend on it; inserting or reordering constants shifts every later ordinal.
 */
package com.ixdaria.obc.core.profile;

/**
 * What a backup job does with one file of its change list. The order matters: the types declared
 * after NEW_FILE (except the two skipped ones) make the request generator flush its session first.
 */
public enum UploadType
{
	UNKNOWN,
	NEW_DIR,
	UPLOAD_NEW_DIR,
	SKIPPED_DIR,
	PENDING_FILE,
	NEW_FILE,
	SKIPPED_FILE,
	MODIFIED_FILE,
	UPDATED_FILE,
	UPDATE_FILE,
	UPLOAD_UPDATE_BACKUPFILE,
	UPDATED_PERMISSION,
	UPLOAD_UPDATE_PERMISSION,
	UPDATE_HEADER,
	DELTA,
	GENERATE_DELTA,
	COPY,
	COPIED_FILE,
	UPLOAD_COPY_FILE,
	MOVE_DELETE,
	DELETED_FILE,
	DELETED_DIR,
	DELETED_LINK,
	DELETED_LINK_TO_DIR,
	STAGE_FILE,
	ARCHIVE_FILE,
	MIRROR_FILE,
	VERSION_FILE,
	FINISH_BACKUP;

	/**
	 * NEW_DIR and UPLOAD_NEW_DIR count as new entries even though they are declared before
	 * NEW_FILE.
	 */
	public final boolean isNewFile() { return this == NEW_FILE || this == NEW_DIR || this == UPLOAD_NEW_DIR; }

	public final boolean isUpdateFile() { return this == MODIFIED_FILE || this == UPDATED_FILE || this == UPDATE_FILE || this == UPLOAD_UPDATE_BACKUPFILE; }

	public final boolean isUpdatePermission() { return this == UPDATED_PERMISSION || this == UPLOAD_UPDATE_PERMISSION; }

	/** A changed display name: the request generator queues it as PENDING_FILE. */
	public final boolean isUpdateHeader() { return this == UPDATE_HEADER || this == PENDING_FILE; }

	public final boolean isDelta() { return this == DELTA; }

	public final boolean isGenerateDelta() { return this == GENERATE_DELTA; }

	/**
	 * The bare COPY request is a copy but not a copy file, so isCopyFile leaves it out.
	 */
	public final boolean isCopy() { return this == COPY || this == COPIED_FILE || this == UPLOAD_COPY_FILE; }

	public final boolean isCopyFile() { return this == COPIED_FILE || this == UPLOAD_COPY_FILE; }

	public final boolean isMoveFile() { return this == MOVE_DELETE; }

	/**
	 * All four deleted kinds answer true here: files, folders and both link forms; MOVE_DELETE
	 * does not.
	 */
	public final boolean isDeleteFile() { return this == DELETED_FILE || this == DELETED_DIR || this == DELETED_LINK || this == DELETED_LINK_TO_DIR; }

	public final boolean isStage() { return this == STAGE_FILE; }

	public final boolean isArchive() { return this == ARCHIVE_FILE; }

	public final boolean isMirror() { return this == MIRROR_FILE; }

	public final boolean isVersion() { return this == VERSION_FILE; }

	public final boolean isFinishBackup() { return this == FINISH_BACKUP; }

	/** An upload of the backup itself: new, updated or delta data. */
	public final boolean isNormal() { return isNewFile() || isUpdateFile() || isUpdatePermission() || isUpdateHeader() || isDelta() || isGenerateDelta(); }
}
