/*
 * Backs a two-column JTable with its own item list. setDestinationList copies the given list in
 * and getDestinationList copies it out, so callers never share the list the table reads.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obcs.DestinationItem;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The destinations of a backup set, one row each: name and type. Compact mode hides the header;
 * read-only and not selectable make it a plain list.
 */
public class DestinationTable extends JPanel
{
	private final List<DestinationItem> items = new ArrayList<DestinationItem>();
	private final AbstractTableModel model = new AbstractTableModel()
	{
		public int getRowCount()
		{
			return items.size();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public Object getValueAt(int row, int col)
		{
			DestinationItem item = items.get(row);
			return col == 0 ? item.getName() : item.getTypeName();
		}

		@Override
		public String getColumnName(int col)
		{
			return UiMessages.bundle.getMessage(col == 0 ? "NAME" : "TYPE");
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			// Every cell counts as editable until setReadOnly is called, and nothing turns that
			// back.
			return !readOnly;
		}
	};
	private final JTable table = new JTable(model);
	private boolean readOnly = false;

	public DestinationTable()
	{
		super(new BorderLayout());
		setOpaque(false);
		// The header is added by hand because the table is not inside a JScrollPane, which would
		// otherwise show it.
		add(table.getTableHeader(), BorderLayout.NORTH);
		add(table, BorderLayout.CENTER);
	}

	public void setCompactMode()
	{
		// Removes the header added in the constructor and hides the grid lines.
		remove(table.getTableHeader());
		table.setShowGrid(false);
	}

	public void setReadOnly()
	{
		readOnly = true;
	}

	public void setSelectable(boolean selectable)
	{
		table.setRowSelectionAllowed(selectable);
		table.setFocusable(selectable);
		// Single selection is set whether or not row selection is allowed.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public void setDestinationList(List<DestinationItem> list)
	{
		items.clear();
		// A null list empties the table.
		if (list != null)
		{
			items.addAll(list);
		}
		model.fireTableDataChanged();
	}

	public List<DestinationItem> getDestinationList()
	{
		return new ArrayList<DestinationItem>(items);
	}
}
