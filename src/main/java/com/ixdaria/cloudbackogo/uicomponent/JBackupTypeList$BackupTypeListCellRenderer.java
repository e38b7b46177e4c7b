/*
 * Renders each TypeIconItem in a list by loading its icon, option, title and description into one
 * shared JBackupTypePanel and returning itself as the cell component. Any other value gets an
 * empty zero-size panel. The constructor builds the panels before setting colors, and every row
 * reuses backupTypePanel.
 */
package com.ixdaria.cloudbackogo.uicomponent;

import com.ixdaria.afc.uicomponent.WizardHost;
import com.ixdaria.alrero.TypeIconItem;
import com.ixdaria.alrero.uicomponent.JDefaultList$DefaultListCellRenderer;
import com.ixdaria.cloudbackogo.ui.backupsets.JBackupTypePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class JBackupTypeList$BackupTypeListCellRenderer extends JDefaultList$DefaultListCellRenderer implements ListCellRenderer
{
	private JBackupTypePanel backupTypePanel;

	public JBackupTypeList$BackupTypeListCellRenderer()
	{
		super();

		initComponents();
		initColors();
	}

	/**
	 * Selected and focused rows both take the wizard background color rather than a separate
	 * highlight.
	 */
	private void initColors()
	{
		selectedBgColor = WizardHost.bgColor;
		focusedBgColor  = WizardHost.bgColor;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// Selection and enabled state are stored in inherited fields before the type test, so they
		// are updated even when the dummy panel is returned.
		selected = isSelected;
		listEnabled = list.isEnabled();

		if (value instanceof TypeIconItem)
		{
			TypeIconItem item = (TypeIconItem)value;

			itemState = item.getState();

			Icon icon       = item.getIcon();
			String title    = item.getTitle();
			String subtitle = item.getDescription();

			backupTypePanel.setIcon(icon);
			backupTypePanel.setOption(item.getOption());
			backupTypePanel.setTitleFont(WizardHost.bSetListItemTitleFont);
			backupTypePanel.setName(title);
			backupTypePanel.setDescriptionFont(WizardHost.listItemFont);
			backupTypePanel.setDescription(subtitle);
			backupTypePanel.setEnabled(listEnabled);

			// The same renderer instance is returned for every matching row, so each call
			// overwrites the values of the previous row.
			return this;
		}
		else
			return jDummyPanel;
	}

	private void initComponents()
	{
		backupTypePanel = new JBackupTypePanel();
		jDummyPanel     = new JPanel();

		// Adds 10 pixels of padding above and below the panel and 5 pixels at each side.
		this.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		this.setLayout(new BorderLayout());
		this.setOpaque(false);

		this.add(backupTypePanel, BorderLayout.CENTER);

		jDummyPanel.setPreferredSize(new Dimension(0, 0));
	}


}
