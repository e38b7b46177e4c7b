/*
 * Holds shared constants for restore file tasks: the starting overwrite choice, a fallback of
 * NO_TO_ALL, a debug switch read from a system property, and the comparator used to order files.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.obc.core.profile.ShareEntry;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.OverwriteChoice;

import java.util.Comparator;

public interface RestoreFileTask extends ShareEntry
{
	static final OverwriteChoice defaultState = initDefaultState();

	static final OverwriteChoice fallbackState = OverwriteChoice.NO_TO_ALL;

	/**
	 * Debug is on only when the property equals "true", ignoring case. An absent property leaves
	 * it off.
	 */
	static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.debug"));

	static final Comparator fileOrder = initFileOrder();

	static OverwriteChoice initDefaultState()
	{
		boolean useDefaultState = AppConfig.useDefaultState;
		OverwriteChoice unknown = OverwriteChoice.UNKNOWN;

		return OverwriteChoice.YES_TO_ALL;
	}

	static Comparator initFileOrder()
	{
		Comparator lastModified = new LastModifiedComparator();
		Comparator fileOrder = new FileOrderComparator();

		return fileOrder;
	}
}
