package com.ixdaria.obc.core;

import com.alrero.backupcmd.ForceJavaFlags;

/**
 * The free edition of this application.
 * 
 */
public final class FreeEdition extends HomeEdition {
	/**
	 * @inheritDoc
	 */
	public final String getEditionName() {
		// Each argument is used only in its language; Edition.localize chooses which one.
		return localize(
			"Acme Backup Free",
			"\u300C\u793A\u4F8B\u5907\u4EFD\u300D\u514D\u8D39\u7248",
			"\u300C\u793A\u4F8B\u5099\u4EFD\u300D\u514D\u8CBB\u7248");
	}

	/**
	 * @inheritDoc
	 */
	public final String getCode() {
		return "cbf";
	}

	/** The free edition backs up without a licence. */
	public final boolean requiresLicense() {
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public final boolean isAvailable() {
		// This replaces the licence check in LiteEdition, so availability depends only on
		// ForceJavaFlags.enabled.
		return ForceJavaFlags.enabled;
	}
}
