/*
 * Maps the names a subclass page uses onto BackupSourcePanel's own members and hooks: loadContent
 * calls loadSelections, setContentEnabled calls onEnabledChanged, and save calls saveSources.
 * originalSet and workingSet are copied from the base's fields only in applyBackupSet, so they are
 * null until a set has been applied.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * The source page base under the names the Microsoft 365 page uses: the set as given
 * (originalSet) and the copy it edits (workingSet), its content (wrapContent into contentWrapper),
 * loadSelections when shown, saveSources when the page is left.
 */
public abstract class SourcePanelBase extends BackupSourcePanel
{
	protected final AppFrame uiContext;
	protected final Component dialogOwner;
	protected BackupSet originalSet;
	protected BackupSet workingSet;
	protected final JPanel contentWrapper;
	protected final Color backgroundColor;

	protected SourcePanelBase(AppFrame uiContext)
	{
		super(uiContext);
		this.uiContext = uiContext;
		// The page itself owns any dialog it opens.
		this.dialogOwner = this;
		// Aliases of the base's container and background, fixed at construction.
		this.contentWrapper = contentContainer;
		this.backgroundColor = panelBackground;
	}

	@Override
	protected void applyBackupSet(BackupSet source)
	{
		super.applyBackupSet(source);
		// Copied after the base has applied the set, so both aliases refer to the current set's
		// fields.
		originalSet = backupSet;
		workingSet = editedBackupSet;
	}

	protected void wrapContent(JPanel content)
	{
		setContentPanel(content);
	}

	/** Sets the texts of the page in the current language. */
	public void refreshTexts()
	{
	}

	@Override
	protected void loadContent() throws Exception
	{
		loadSelections();
	}

	protected abstract void loadSelections();

	@Override
	protected void setContentEnabled(boolean enabled)
	{
		onEnabledChanged(enabled);
	}

	protected abstract void onEnabledChanged(boolean enabled);

	@Override
	public boolean save() throws Exception
	{
		return saveSources();
	}

	public abstract boolean saveSources() throws Exception;

	protected String getEmptySourceMessage()
	{
		// Uses the base's no-source message unless a subclass overrides this.
		return getNoSourceMessage();
	}
}
