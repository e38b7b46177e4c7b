/*
 * Keeps one table for the whole application, reached through getInstance, so showing it for a set
 * replaces what it showed before. setBackupSet rebuilds rows of path, policy value and set value
 * from PolicyValuePanel's helpers. Edits and reset write back through PolicyValuePanel.putValue
 * into the set last given.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obcs.Editable;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cpf.policy.values.source.FileSettingsList;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The table of a set's policy-controlled values: each source path the policy names, whether the
 * policy selects it, and whether the set does (the set's own value, which the user may change while
 * the table is enabled and editable; a change goes into the set at once).
 */
public class ValueTablePanel extends JPanel implements Editable
{
	private static final ValueTablePanel instance = new ValueTablePanel();

	/**
	 * Each row is {path, policy selects it, set selects it}; the model reads and writes these
	 * arrays in place.
	 */
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private final Model model = new Model();
	private final JTable table = new JTable(model);
	private BackupSet backupSet;
	private boolean editable = true;

	public static ValueTablePanel getInstance()
	{
		return instance;
	}

	private ValueTablePanel()
	{
		super(new BorderLayout());
		setOpaque(false);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/** Shows the policy's values for the set and the set's own (none for a null set). */
	public void setBackupSet(BackupSet set)
	{
		backupSet = set;
		rows.clear();
		FileSettingsList policy = PolicyValuePanel.getPolicyValues(set);
		if (policy != null)
		{
			for (Map.Entry<String, Boolean> value : PolicyValuePanel.getValues(policy).entrySet())
			{
				// The set's value is read once, when the row is built; later changes made to the
				// set elsewhere show only after setBackupSet runs again.
				rows.add(new Object[] {value.getKey(), value.getValue(), set.isSelected(value.getKey())});
			}
		}
		model.fireTableDataChanged();
	}

	/** The set takes the policy's values again. */
	public void reset()
	{
		for (Object[] row : rows)
		{
			// Copies the policy column into the set column and into the set itself; with a null
			// set the rows are empty, so nothing is written.
			row[2] = row[1];
			PolicyValuePanel.putValue(backupSet, (String) row[0], (Boolean) row[1]);
		}
		model.fireTableDataChanged();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	private class Model extends AbstractTableModel
	{
		private final String[] columns = {"NAME", "POLICY", "BACKUP_SET"};

		public int getRowCount()
		{
			return rows.size();
		}

		public int getColumnCount()
		{
			return columns.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return UiMessages.bundle.getMessage(columns[column]);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// Boolean for columns 1 and 2 makes JTable draw them as check boxes.
			return column == 0 ? String.class : Boolean.class;
		}

		public Object getValueAt(int row, int column)
		{
			return rows.get(row)[column];
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the set's column can change, and only while editable and enabled; the policy
			// column stays read-only.
			return column == 2 && editable && table.isEnabled();
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			Object[] r = rows.get(row);
			// The edit goes straight into the set, with no separate save step.
			r[2] = value;
			PolicyValuePanel.putValue(backupSet, (String) r[0], (Boolean) value);
			fireTableCellUpdated(row, column);
		}
	}
}
