/*
 * Each callback is an empty method, so a change notice a subclass does not handle simply does
 * nothing.
 */
package com.ixdaria.alrero.ui.backupsets;

/** A base for QuickStartReviewListeners: subclasses write only the callbacks they need. */
public abstract class QuickStartReviewAdapter implements QuickStartReviewListener {
	public void onWhatToBackupChange() {}

	public void onDestinationChange() {}

	public void onOpenDirectChange() {}

	public void onPrivacyLockChange() {}
}
