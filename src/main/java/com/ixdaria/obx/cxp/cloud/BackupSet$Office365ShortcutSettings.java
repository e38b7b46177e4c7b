/*
 * Tracks which Microsoft 365 data types a set includes, as an EnumSet that converts to and from a
 * comma-separated value of type names. The string constructor parses a stored value and build
 * writes one. The paired is, set and clear methods act on the same set.
 */
package com.ixdaria.obx.cxp.cloud;

import java.util.EnumSet;

/**
 * The include shortcuts of a Microsoft 365 set: which data types of the selected users and groups
 * it backs up (Outlook, OneDrive, …). Its value (build/toValue) is the names of the types it
 * includes, comma-separated, as the set keeps them (BackupSet.updateIncludeShortcuts).
 */
public class BackupSet$Office365ShortcutSettings
{
	private final EnumSet<BackupSet$Office365ShortcutSettings$ShortcutType> included =
		EnumSet.noneOf(BackupSet$Office365ShortcutSettings$ShortcutType.class);

	public BackupSet$Office365ShortcutSettings()
	{
	}

	/** The settings of a value that build made (unknown names are skipped). */
	public BackupSet$Office365ShortcutSettings(String value)
	{
		// Each piece is trimmed and must match a constant name exactly, case included; unknown
		// names and duplicates add nothing, and null or "" leaves the set empty.
		if (value != null) {
			for (String name : value.split(",")) {
				for (BackupSet$Office365ShortcutSettings$ShortcutType t : BackupSet$Office365ShortcutSettings$ShortcutType.values()) {
					if (t.name().equals(name.trim())) {
						included.add(t);
					}
				}
			}
		}
	}

	public boolean isEnabled(BackupSet$Office365ShortcutSettings$ShortcutType type)
	{
		return included.contains(type);
	}

	public boolean isIncluded(BackupSet$Office365ShortcutSettings$ShortcutType type)
	{
		return isEnabled(type);
	}

	public void setEnabled(BackupSet$Office365ShortcutSettings$ShortcutType type, boolean enabled)
	{
		if (enabled) {
			included.add(type);
		} else {
			included.remove(type);
		}
	}

	public void setIncluded(BackupSet$Office365ShortcutSettings$ShortcutType type, boolean enabled)
	{
		setEnabled(type, enabled);
	}

	public void clear()
	{
		included.clear();
	}

	public void clearAll()
	{
		clear();
	}

	public String build()
	{
		StringBuilder sb = new StringBuilder();
		// EnumSet iterates in declaration order, so enabling ONEDRIVE then OUTLOOK still builds
		// "OUTLOOK,ONEDRIVE".
		for (BackupSet$Office365ShortcutSettings$ShortcutType t : included) {
			sb.append(sb.length() > 0 ? "," : "").append(t.name());
		}
		return sb.toString();
	}

	public String toValue()
	{
		return build();
	}
}
