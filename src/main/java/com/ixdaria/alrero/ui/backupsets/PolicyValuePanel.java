/*
 * Lays the policy table and an editor of the set's own values into one content panel and keeps the
 * set's sources in line with the account policy. Each time a set is applied, the old editor is
 * replaced by a fresh one from createEditor, and saveOverride writes the policy values in. save
 * repeats saveOverride, so policy values are enforced again whenever the page is saved. The static
 * helpers getPolicyValues, getValues and putValue are shared with ValueTablePanel, which reads the
 * same values and writes the set through putValue.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cxp.IKey;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obcs.PolicyLookup;
import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obx.cxp.cloud.AbstractSource;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.SelectedSource;
import com.ixdaria.obx.cxp.cpf.PolicyList;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant;
import com.ixdaria.obx.cxp.cpf.policy.values.AbstractValueSettings.ValueMode;
import com.ixdaria.obx.cxp.cpf.policy.values.AbstractValueSettings.ValueType;
import com.ixdaria.obx.cxp.cpf.policy.values.source.FileSettingsList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JPanel;

/**
 * The source page of a set whose sources the account's policy gives (a FileSettingsList for the
 * set's type): the policy's values in a table (tablePanel) above an editor of the set's own values
 * (policySettings holds both). In OVERRIDE mode the policy's values replace the set's sources; else
 * they are appended to them where the set holds no value of its own (saveOverride).
 */
public abstract class PolicyValuePanel extends BackupSourcePanel
{
	protected final JPanel tablePanel = new JPanel(new BorderLayout());
	protected final JPanel policySettings = new JPanel(new BorderLayout());
	/**
	 * The editor of the set now applied; null before any set, for a null set, or when createEditor
	 * failed.
	 */
	private Component editor;

	protected PolicyValuePanel(AppFrame frame)
	{
		super(frame);
		tablePanel.setOpaque(false);
		policySettings.setOpaque(false);
		policySettings.add(tablePanel, BorderLayout.CENTER);
		setContentPanel(policySettings);
		// buildPanel runs from this constructor, before the subclass's own field initializers, so
		// an override must not rely on those fields.
		buildPanel();
	}

	/** Puts the value table into tablePanel. */
	protected abstract void buildPanel();

	/** The editor of the set's own values. */
	protected abstract Component createEditor() throws Exception;

	@Override
	protected void applyBackupSet(BackupSet source)
	{
		super.applyBackupSet(source);
		// The previous set's editor is removed first, so only one editor ever sits in the SOUTH
		// slot, even when the new set is null.
		if (editor != null)
		{
			policySettings.remove(editor);
			editor = null;
		}
		if (source == null)
		{
			return;
		}
		try
		{
			// If createEditor throws, the error is shown and the page has no editor;
			// setContentEnabled then does nothing.
			editor = createEditor();
			policySettings.add(editor, BorderLayout.SOUTH);
		}
		catch (Exception e)
		{
			frame.getMessageHandler().showError(0, e.getMessage());
		}
		// The whole panel, the new editor included, is enabled for every newly applied set.
		PrivilegeUtil.setEnabledRecursively(policySettings, true);
		// The policy values are written into the set as soon as it is applied, before the user
		// edits anything.
		saveOverride();
		contentContainer.refreshLayout();
	}

	@Override
	protected void setContentEnabled(boolean e)
	{
		if (editor != null)
		{
			editor.setEnabled(e);
		}
	}

	/** Writes the policy's values into the set as the mode says. */
	protected void saveOverride()
	{
		FileSettingsList policy = getPolicyValues(backupSet);
		if (policy == null)
		{
			return;
		}
		// Any mode other than OVERRIDE keeps the set's existing values and only fills the paths it
		// lacks.
		boolean override = policy.getValueMode() == ValueMode.OVERRIDE;
		if (override)
		{
			backupSet.removeAllSelectedSources();
			backupSet.removeAllDeselectedSources();
		}
		for (Map.Entry<String, Boolean> value : getValues(policy).entrySet())
		{
			String path = value.getKey();
			// Example: with policy values {/a: true, /b: false} and the set already deselecting
			// /a, OVERRIDE clears both lists, selects /a and deselects /b; otherwise /a stays
			// deselected and only /b is added to the deselected list.
			if (override || !(backupSet.getSelectedSources().contains(path) || backupSet.getDeselectedSources().contains(path)))
			{
				putValue(backupSet, path, value.getValue());
			}
		}
	}

	@Override
	public boolean save() throws Exception
	{
		saveOverride();
		return true;
	}

	protected ValueMode getValueMode()
	{
		FileSettingsList policy = getPolicyValues(backupSet);
		return policy == null ? null : policy.getValueMode();
	}

	/** The privilege of the page. */
	protected String getSettingsName()
	{
		return PrivilegeConstant.Privilege.BackupSets.getID();
	}

	/** The account's policy values for the sources of the set's type (null when the policy gives none). */
	public static FileSettingsList getPolicyValues(BackupSet set)
	{
		// A null set is never looked up, so it yields null.
		PolicyList list = set == null ? null : PrivilegeUtil.getPolicyList(AppContextHolder.getContext());
		if (list == null)
		{
			return null;
		}
		// matched as the quick start's PrivilegeUtil.getPolicyValue matches it: by type, and by version where the set names one
		Predicate<Key> matcher = PolicyLookup.matcher(set.getType(), set.getApplicationVersion());
		// find hands each key to the lambda, which returns it only when it is a FileSettingsList
		// matching the set's type and version, and null otherwise.
		return PolicyList.find(list, FileSettingsList.class.getName(),
			k -> k instanceof FileSettingsList && matcher.test(k) ? (FileSettingsList) k : null);
	}

	/** The policy's default values: each source path, true when selected. */
	static Map<String, Boolean> getValues(FileSettingsList policy)
	{
		Map<String, Boolean> values = new LinkedHashMap<String, Boolean>();
		// Only the DEFAULT subkey is read; a policy without one gives an empty map.
		Key set = policy.getSubKey(ValueType.DEFAULT.getName());
		if (set != null)
		{
			for (IKey k : set.getSubKeys())
			{
				if (k instanceof AbstractSource)
				{
					// Any source other than a SelectedSource counts as deselected (false); the
					// LinkedHashMap keeps the policy's order, and a repeated path keeps its first
					// place but takes the last value.
					values.put(((AbstractSource) k).getPath(), k instanceof SelectedSource);
				}
			}
		}
		return values;
	}

	/** The set's own value of a source path: selected or deselected. */
	@SuppressWarnings("unchecked")
	static void putValue(BackupSet set, String path, boolean selected)
	{
		// Removing the path from both lists first keeps it in at most one of them, so a path never
		// ends up both selected and deselected.
		set.getSelectedSources().remove(path);
		set.getDeselectedSources().remove(path);
		(selected ? set.getSelectedSources() : set.getDeselectedSources()).add(path);
	}
}
