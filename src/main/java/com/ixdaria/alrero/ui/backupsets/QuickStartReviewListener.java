/*
 * Callbacks fired when the user clicks one of the review page's four Change links.
 */
package com.ixdaria.alrero.ui.backupsets;

import java.util.EventListener;

public interface QuickStartReviewListener extends EventListener {
	void onWhatToBackupChange();
	void onDestinationChange();
	void onOpenDirectChange();
	void onPrivacyLockChange();
}
