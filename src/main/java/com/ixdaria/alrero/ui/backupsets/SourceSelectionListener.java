package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.obx.cxp.cloud.BackupSet;

/** Told by a selection panel of a source page when its choices are applied or dropped. */
public interface SourceSelectionListener
{
	/** The choices were applied to the given copy of the set. */
	void onSetChanged(BackupSet set);

	/** The panel was closed without applying its choices. */
	void onCleared();
}
