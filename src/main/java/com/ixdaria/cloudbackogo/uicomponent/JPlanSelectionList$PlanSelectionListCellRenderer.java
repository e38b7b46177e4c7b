/*
 * Renders AbstractListItem values in a list by handing each item to a ButtonPanel supplied by the
 * caller and returning itself as the cell; other values get a placeholder panel. Unlike the backup
 * type renderer, the inner panel is passed in, so the caller keeps a reference to the same panel
 * this renderer fills.
 */
package com.ixdaria.cloudbackogo.uicomponent;

import com.ixdaria.afc.uicomponent.WizardHost;
import com.ixdaria.alrero.uicomponent.JDefaultList$DefaultListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class JPlanSelectionList$PlanSelectionListCellRenderer extends JDefaultList$DefaultListCellRenderer implements ListCellRenderer
{
	private JPlanSelectionList.ButtonPanel buttonPanel;

	/**
	 * @throws RuntimeException if buttonPanel is null
	 */
	JPlanSelectionList$PlanSelectionListCellRenderer(JPlanSelectionList.ButtonPanel buttonPanel)
	{
		super();

		// This check must run before initComponents, which calls repaint on the panel and adds it.
		// Without the check, a null panel would fail there with a NullPointerException instead of
		// this message.
		if (buttonPanel == null)
		{
			throw new RuntimeException("[JPlanSelectionList.PlanSelectionListCellRenderer] Item panel is null. ");
		}
		else
		{
			this.buttonPanel = buttonPanel;
		}

		initComponents();
		initColors();
	}

	private void initColors()
	{
		selectedBgColor = WizardHost.bgColor;
		focusedBgColor  = WizardHost.bgColor;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		selected = isSelected;
		listEnabled = list.isEnabled();

		if (value instanceof AbstractListItem)
		{
			AbstractListItem item = (AbstractListItem)value;

			itemState = item.getState();

			// The whole item goes to the one shared panel, which is refilled for every row that is
			// drawn.
			buttonPanel.setItem(item);
			buttonPanel.setEnabled(listEnabled);

			return this;
		}
		else
			return jDummyPanel;
	}

	private void initComponents()
	{
		buttonPanel.repaint();
		// The placeholder is built here, so a non-matching value always has a panel to return.
		jDummyPanel     = new JPanel();

		this.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		this.setLayout(new BorderLayout());
		this.setOpaque(false);

		this.add(buttonPanel, BorderLayout.CENTER);
		jDummyPanel.setPreferredSize(new Dimension(234,256));

	}

}
