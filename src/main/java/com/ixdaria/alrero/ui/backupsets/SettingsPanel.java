/*
 * Holds the set a settings page edits and the page's editable flag, which subclasses reach through
 * backupSet and isEditable. Privileges are applied after every load, so each newly given set is
 * locked or unlocked as its access rules demand.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * A settings page of a backup set: setBackupSet loads the set's values (load) and applies the
 * page's privilege (hidden without read access; locked without write access or when the key it
 * edits is read-only); save writes the values back into the set.
 */
public abstract class SettingsPanel extends JPanel
{
	protected BackupSet backupSet;
	protected Color themeColor = new Color(0, 122, 204);
	protected JPanel contentPanel;
	/**
	 * Starts true, so a page counts as editable until a set has been applied.
	 */
	private boolean editable = true;

	public void setBackupSet(BackupSet set)
	{
		backupSet = set;
		// A null set is stored but nothing is loaded, and editable keeps its previous value.
		if (set != null)
		{
			load();
			applyPrivileges();
		}
	}

	public BackupSet getBackupSet()
	{
		return backupSet;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Subclasses switch their own controls in setPanelEnabled, because JPanel.setEnabled does
		// not reach child components.
		setPanelEnabled(enabled);
	}

	/** The values can be changed (read and write access, key not read-only). */
	protected boolean isEditable()
	{
		return editable;
	}

	protected void applyPrivileges()
	{
		// The result of applyAccess becomes the flag isEditable reports.
		editable = PrivilegeUtil.applyAccess(this, getPrivilegeId(), backupSet, getAccessKey());
	}

	/** Writes the page's values into the set; false when there is no set. */
	public abstract boolean save() throws Exception;

	protected abstract void load();

	protected abstract String getPrivilegeId();

	/** The settings key the page edits (its read-only flag locks the page). */
	protected abstract Key getAccessKey();

	protected abstract void setPanelEnabled(boolean enabled);
}
