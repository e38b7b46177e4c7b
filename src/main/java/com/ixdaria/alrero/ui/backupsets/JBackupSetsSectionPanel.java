/*
 * Lists the current profile's backup sets as rows holding a name and a Delete button, in a
 * one-column grid with 6-pixel gaps. open rebuilds the list on the Swing event thread and waits
 * until it is done. Delete runs confirmation and deletion on a new thread through
 * JBSetDeleteProgressPanel, whose completion callback rebuilds the list on the event thread again.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.JSectionPanel;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Backup Sets section of the main screen: the profile's backup sets, each with Delete.
 */
public class JBackupSetsSectionPanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(230, 120, 0);

	private final JPanel jSetListPanel = new JPanel(new GridLayout(0, 1, 0, 6));

	public JBackupSetsSectionPanel(AppFrame owner)
	{
		super(owner, "SECTION_BACKUP_SETS", SECTION_COLOR);
		jSetListPanel.setOpaque(false);
		jContentPanel.add(jSetListPanel, BorderLayout.NORTH);
	}

	@Override
	protected void open() throws Exception
	{
		// invokeAndWait blocks the caller until the rows are built; Swing throws an Error if this
		// is called from the event thread itself.
		SwingUtilities.invokeAndWait(this::showBackupSets);
	}

	private void showBackupSets()
	{
		UserProfile profile = ProfileHandler.getCurrentProfile();
		// With no current profile the list is shown empty instead of failing.
		List<?> sets = profile == null ? new ArrayList<Object>() : profile.getBackupSets();
		// Old rows are dropped before rebuilding, so repeated calls do not stack duplicates;
		// revalidate and repaint below are needed because the children changed after layout.
		jSetListPanel.removeAll();
		for (Object o : sets)
		{
			// The profile's list is untyped; each element is cast to BackupSet, and any other
			// element throws ClassCastException.
			final BackupSet set = (BackupSet) o;
			JPanel row = new JPanel(new BorderLayout(10, 0));
			row.setOpaque(false);
			row.add(new JLabel(set.getName()), BorderLayout.CENTER);
			JIxdariaButton deleteButton = new JIxdariaButton(UiMessages.messages.getMessage("DELETE"))
			{
				@Override
				protected void onButtonClick(MouseEvent evt)
				{
					deleteBackupSet(set);
				}
			};
			deleteButton.setButtonColor(sectionColor);
			row.add(deleteButton, BorderLayout.EAST);
			jSetListPanel.add(row);
		}
		jSetListPanel.revalidate();
		jSetListPanel.repaint();
	}

	/** Asks for each destination of the set and deletes; the list shows the profile again after. */
	protected void deleteBackupSet(BackupSet set)
	{
		// The callback posts the rebuild to the event thread, because it is called from the
		// deletion thread.
		final JBSetDeleteProgressPanel panel = new JBSetDeleteProgressPanel(owner, set, sectionColor, () -> SwingUtilities.invokeLater(this::showBackupSets));
		// The thread is named after the set's ID; running confirmation and deletion off the event
		// thread keeps the screen responsive while they wait.
		new Thread(panel::confirmAndDelete, "[JBackupSetsSectionPanel] delete " + set.getID()).start();
	}
}
