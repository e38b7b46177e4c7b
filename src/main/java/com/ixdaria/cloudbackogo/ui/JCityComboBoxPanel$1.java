package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * City combo box of JCityComboBoxPanel: group headings are shown in bold and cannot be chosen;
 * choosing one selects the first city under it.
 */
@SuppressWarnings("serial")
class JCityComboBoxPanel$1 extends JIxdariaComboBox
{
	final JCityComboBoxPanel panel;

	JCityComboBoxPanel$1(JCityComboBoxPanel panel)
	{
		this.panel = panel;
		setMaximumRowCount(15);
		setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				boolean group = value instanceof CityComboItem && ((CityComboItem) value).isGroup;
				Component c = super.getListCellRendererComponent(list, value, index, isSelected && !group, cellHasFocus && !group);
				c.setFont(c.getFont().deriveFont(group ? Font.BOLD : Font.PLAIN));
				return c;
			}
		});
	}

	@Override
	public void setSelectedItem(Object item)
	{
		if (item instanceof CityComboItem && ((CityComboItem) item).isGroup)
		{
			for (int i = 0, n = getItemCount(); i < n - 1; i++)
			{
				if (getItemAt(i) == item)
				{
					Object next = getItemAt(i + 1);
					if (next instanceof CityComboItem && !((CityComboItem) next).isGroup)
					{
						super.setSelectedItem(next);
					}
					return;
				}
			}
			return;
		}
		super.setSelectedItem(item);
	}
}
