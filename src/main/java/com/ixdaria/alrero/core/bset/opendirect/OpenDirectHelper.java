/*
 * Builds the label screens show for OpenDirect from the UI message bundle, adding the "on" marker
 * only for a set that has it enabled.
 */
package com.ixdaria.alrero.core.bset.opendirect;

import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obx.cxp.cloud.BackupSet;

/**
 * OpenDirect (restore by opening the backed-up image in place): the name the screens show for it,
 * with its state for a set that has it on.
 */
public final class OpenDirectHelper
{
	private OpenDirectHelper()
	{
	}

	public static String getDisplayName(BackupSet set)
	{
		String name = UiMessages.bundle.getMessage("OPEN_DIRECT");
		// A null set, or one with OpenDirect disabled, gets the plain label; otherwise, if the two
		// keys resolve to "A" and "B", the result is "A (B)".
		return set != null && set.isOpenDirectEnabled() ? name + " (" + UiMessages.bundle.getMessage("ON") + ")" : name;
	}
}
