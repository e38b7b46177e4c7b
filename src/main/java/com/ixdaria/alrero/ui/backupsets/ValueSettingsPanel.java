/*
 * Places a single ValueTablePanel, shared by every instance, into this policy value page and keeps
 * it in step with the current backup set, enabled state and reset action. Saving applies privilege
 * access from the override mode and rejects a backup set with no source selected.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obx.cxp.cpf.policy.values.AbstractValueSettings.ValueMode;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class ValueSettingsPanel extends PolicyValuePanel
{
	/**
	 * Static, so every instance shares one table; since a Swing component has one parent,
	 * buildPanel moves it into whichever panel calls it last.
	 */
	private static ValueTablePanel valuePanel = ValueTablePanel.getInstance();
	
	public ValueSettingsPanel(AppFrame context)
	{
		super(context);
	}

	@Override
	protected void buildPanel()
	{
		tablePanel.removeAll();
		Border tableMargin = BorderFactory.createEmptyBorder(5, 0, 0, 0);
		
		tablePanel.add(valuePanel);
		valuePanel.setBorder(tableMargin);
		
		contentContainer.refreshLayout();
	}

	@Override
	protected ValueEditor createEditor() throws Exception
	{
		ValueEditor editor =
			new ValueEditor(frame, themeColor, backupSet)
			{
				@Override
				public void onReset()
				{
					resetValue();
				}
			};
		return editor;
	}
	
	@Override
	protected void applyBackupSet(BackupSet source)
	{
		super.applyBackupSet(source);
		
		valuePanel.setBackupSet(source);
	}
	
	@Override
	protected void setContentEnabled(boolean e)
	{
		super.setContentEnabled(e);
		
		valuePanel.setEnabled(e);
	}
	
	@Override
	protected void saveOverride()
	{
		if (backupSet == null)
		{
			return;
		}

		super.saveOverride();

		ValueMode mode = getValueMode();
		// Access is applied as an override only when the mode is exactly OVERRIDE; a null mode
		// counts as no override.
		boolean isOverride = mode != null && mode == ValueMode.OVERRIDE;

		PrivilegeUtil.applyAccess(policySettings, getSettingsName(), backupSet, isOverride);
	}
	
	@Override
	public boolean save() throws Exception
	{
		// Returns false without a backup set or when the superclass save fails; otherwise a backup
		// set with no source selected throws with the page's no-source message.
		if (backupSet != null && super.save())
		{
			if (backupSet.isNoSrcSelected())
			{
				throw new Exception(getNoSourceMessage());
			}
			return true;
		}
		return false;
	}
	
	public void resetValue()
	{
		valuePanel.reset();
	}
}
