/*
 * Base for pages that show one backup set's settings. setBackupSet ignores the set it already
 * shows. For a new set it runs showSettings and then applyPrivileges, so the policy limits act on
 * the freshly shown values. Only after that does it store a copy as the saved state. setEnabled
 * passes the flag on to the subclass's controls.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * A page of a backup set's settings. setBackupSet shows a set (showSettings, then the policy's
 * privileges) when it differs from the one shown, and keeps a copy of it as saved; a null set
 * clears the page. setEnabled enables the page's controls.
 */
public abstract class BackupSetSettingsPanel extends JPanel {
	protected Color linkColor = new Color(0, 102, 204);
	protected Color borderColor = new Color(204, 204, 204);

	protected BackupSet backupSet;
	protected BackupSet savedBackupSet;

	public void setBackupSet(BackupSet bset) {
		if (bset == null) {
			backupSet = null;
			savedBackupSet = null;
			return;
		}
		// The same instance means no reload, even if its values have changed since it was shown.
		if (!isBackupSetChanged(bset)) {
			return;
		}
		backupSet = bset;
		showSettings();
		applyPrivileges();
		// The copy is taken after showing, so it holds the set as it was handed in.
		savedBackupSet = bset.copy();
	}

	public BackupSet getBackupSet() {
		return backupSet;
	}

	/** The given set is not the one shown. */
	protected boolean isBackupSetChanged(BackupSet bset) {
		return bset != backupSet;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setControlsEnabled(enabled);
	}

	protected abstract void setControlsEnabled(boolean isEnable);

	/** Shows the values of backupSet. */
	protected abstract void showSettings();

	/** Hides or locks what the account's policy does not allow. */
	protected abstract void applyPrivileges();

	/** The page's title (null for none). */
	protected abstract String getTitle();

	/** The settings key of the set that the page edits, if it edits the encryption. */
	protected abstract Key getEncryptionKey();
}
