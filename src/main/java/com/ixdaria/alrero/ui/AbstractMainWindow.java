/*
 * Main panel of the client whose sections come from subclasses: the constructor asks the abstract
 * factory methods for six ActionItems and places them in the inherited upper and lower section
 * panels, replacing whatever those panels held. The banner comes from createBanner via the
 * inherited createAdPanel hook, and reset clears opened sections through the superclass. Because
 * the factory methods are called from the constructor, a subclass's implementations run before
 * that subclass's own fields are initialised.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.afc.ad.JAdPanel;
import com.ixdaria.alrero.uicomponent.ProgressListener;

import javax.swing.JPanel;

/**
 * The main screen of the client as its editions make it (the main panel of the desktop frame):
 * the edition gives the banner and the items of the six sections (backup, backup sets, restore,
 * settings, report, utilities), which take the place of the panel's section buttons; opening a
 * section, the social links, the licence and trial mode are the main panel's.
 */
public abstract class AbstractMainWindow extends JMainPanel
{
	/** The window the screens and their messages show in. */
	protected final AppFrame uploadResult;

	/** Shows the wait cursor over the window while the profile reloads before a section opens. */
	protected ProgressListener profileData = new ProgressListener(this);

	public AbstractMainWindow()
	{
		// Creates its own AppFrame when none is supplied.
		this(new AppFrame());
	}

	public AbstractMainWindow(AppFrame frame)
	{
		// The superclass must run first, as it creates the section panels used below.
		super(frame);
		uploadResult = frame;
		// Upper panel order is backup, restore, backup sets; changing the argument order changes
		// the on-screen order.
		place(jUpperSectionPanel, createBackupItem(), createRestoreItem(), createBackupSetsItem());
		// Lower panel holds settings, report and utilities, in that order.
		place(jLowerSectionPanel, createSettingsItem(), createReportItem(), createUtilitiesItem());
	}

	private static void place(JPanel panel, ActionItem... items)
	{
		// Clears the panel first, so the items replace the section buttons the superclass placed
		// there.
		panel.removeAll();
		for (ActionItem item : items)
		{
			// Each item contributes one component, added in argument order.
			panel.add(item.getComponent());
		}
	}

	protected abstract JAdPanel createBanner();

	@Override
	protected JAdPanel createAdPanel()
	{
		// Delegates the inherited hook to the edition's banner, which the superclass may request
		// while it is being constructed.
		return createBanner();
	}

	/** Drops the sections opened so far; the next click opens them anew. */
	protected void reset()
	{
		// Uses the superclass's clearPanels; the section panels built in the constructor are left
		// as they are.
		clearPanels();
	}

	protected abstract ActionItem createBackupItem();

	protected abstract ActionItem createBackupSetsItem();

	protected abstract ActionItem createReportItem();

	protected abstract ActionItem createRestoreItem();

	protected abstract ActionItem createUtilitiesItem();

	protected abstract ActionItem createSettingsItem();
}
