/*
 * Holds a set's deduplication choices as a single config key per set. preWrite clears the key and
 * writes the four values. postRead reads them back and turns the stored scope name into the enum.
 * copy builds a new instance from the current fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * Deduplication of a backup set: on or off, its scope (blocks shared within the same file path,
 * or across all files of the set), the block size (-1: Auto), and whether data backed up before
 * is migrated to the new format.
 */
public class DeduplicationSettings extends Key {
	public enum DeduplicationScope {
		SAME_FILE, ALL_FILES
	}

	private boolean enabled;
	private DeduplicationScope scope;
	private int blockSize;
	private boolean migrateData;

	public DeduplicationSettings() {
		// Defaults: off, same-file scope, Auto block size, no migration.
		this(false, DeduplicationScope.SAME_FILE, -1, false);
	}

	public DeduplicationSettings(boolean enabled, DeduplicationScope scope, int blockSize, boolean migrateData) {
		super("com.ixdaria.obx.cxp.cloud.DeduplicationSettings");
		setAllowMultiple(false);
		this.enabled = enabled;
		this.scope = scope;
		this.blockSize = blockSize;
		this.migrateData = migrateData;
	}

	public final boolean isEnabled() { return enabled; }

	public final void setEnabled(boolean enabled) { this.enabled = enabled; }

	public final DeduplicationScope getScope() { return scope; }

	public final void setScope(DeduplicationScope scope) { this.scope = scope; }

	public final int getBlockSize() { return blockSize; }

	public final void setBlockSize(int blockSize) { this.blockSize = blockSize; }

	public final boolean isMigrateData() { return migrateData; }

	public final void setMigrateData(boolean migrateData) { this.migrateData = migrateData; }

	protected void preWrite() {
		clear();
		updateValue("enable", enabled);
		// A null scope is stored as "", which postRead reads back as SAME_FILE.
		updateValue("scope", scope == null ? "" : scope.name());
		updateValue("block-size", blockSize);
		updateValue("migrate-data", migrateData);
	}

	protected void postRead() throws ConfigException {
		enabled = getBooleanValue("enable");
		String s = getStringValue("scope");
		// Any stored scope other than exactly "ALL_FILES", including an empty or missing one,
		// becomes SAME_FILE, the default.
		scope = DeduplicationScope.ALL_FILES.name().equals(s) ? DeduplicationScope.ALL_FILES : DeduplicationScope.SAME_FILE;
		blockSize = getIntegerValue("block-size");
		migrateData = getBooleanValue("migrate-data");
	}

	public final DeduplicationSettings copy() {
		return new DeduplicationSettings(enabled, scope, blockSize, migrateData);
	}

	public boolean equals(Object o) {
		if (!(o instanceof DeduplicationSettings)) return false;
		DeduplicationSettings s = (DeduplicationSettings) o;
		return enabled == s.enabled && scope == s.scope && blockSize == s.blockSize && migrateData == s.migrateData;
	}

	public int hashCode() {
		// The block size alone is enough for the hash, since equal settings always share it.
		return blockSize;
	}
}
