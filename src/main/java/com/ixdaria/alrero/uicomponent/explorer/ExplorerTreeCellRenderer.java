/*
 * Base for table cell renderers that reuse a few shared Swing components. The panel lays out a
 * spacer, a check box, an icon and a name for file cells, and a separate text label serves the
 * other columns. Subclasses implement renderFileCell and renderTextCell, while the helpers fill
 * the shared label from a FileTreeNode and its RestoreFile. Because every cell gets the same
 * objects back, each render call must set every property it relies on, or a value from the
 * previous cell shows through.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.FormatUtil;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.UiConstants;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.alrero.AppSettings;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * The cells of a restore browser's table: one panel (check box, icon, name) and one text label,
 * reused for every cell.
 */
public abstract class ExplorerTreeCellRenderer extends JPanel implements TableCellRenderer
{
	protected final Icon defaultFileIcon = UIManager.getIcon("FileView.fileIcon");
	/**
	 * A fixed 20 by 1 pixel spacer added ahead of the check box, so that width is always taken in
	 * the row.
	 */
	protected final Box.Filler dummyCheck = new Box.Filler(new Dimension(20, 1), new Dimension(20, 1), new Dimension(20, 1));
	protected final CheckStateBox jItemCheckBox = new CheckStateBox();
	protected final JLabel fileIconLabel = new JLabel();
	protected final JIxdariaTextLabel nameLabel = new JIxdariaTextLabel();
	protected final JIxdariaTextLabel textLabel = new JIxdariaTextLabel();
	protected boolean focused = false;

	protected ExplorerTreeCellRenderer()
	{
		// Left-aligned flow with 2 pixels between components and no vertical gap; the panel is not
		// opaque, so the table's row background shows behind it.
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		setOpaque(false);
		add(dummyCheck);
		add(jItemCheckBox);
		add(fileIconLabel);
		add(nameLabel);
	}

	protected abstract ExplorerTreeCellRenderer renderFileCell(FileTreeNode entry, Font tableFont, boolean isSelected, boolean isFocused);

	protected abstract ExplorerTreeCellRenderer renderTextCell(FileTreeNode entry, Font tableFont, boolean isFocused, String text);

	protected JLabel renderLabelCell(FileTreeNode entry, Font tableFont, String text)
	{
		// Font, alignment, text, tooltip and enabled state are all reset here because the label is
		// shared by every cell; a null table font falls back to UiConstants.defaultFont.
		textLabel.setFont(tableFont == null ? UiConstants.defaultFont : tableFont);
		textLabel.setHorizontalAlignment(SwingConstants.LEFT);
		textLabel.setText(text);
		textLabel.setToolTipText(text == null || "".equals(text) ? null : text);
		textLabel.setEnabled(!isDisabled(entry));
		return textLabel;
	}

	protected JLabel renderModifiedCell(FileTreeNode entry, Font tableFont)
	{
		RestoreFile file = entry == null ? null : entry.getRestoreFile();
		// A missing node or file passes 0, which formatDate turns into an empty string.
		return renderLabelCell(entry, tableFont, formatDate(file == null ? 0 : file.getLongLastModified()));
	}

	protected JLabel renderSizeCell(FileTreeNode entry, Font tableFont)
	{
		JLabel label = renderLabelCell(entry, tableFont, formatSize(entry));
		// Alignment is set after renderLabelCell, because that call resets it to left for every
		// cell.
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		return label;
	}

	/** The size of a file ("" for a folder). */
	protected String formatSize(FileTreeNode entry)
	{
		RestoreFile file = entry == null ? null : entry.getRestoreFile();
		return file == null || file.isDir() ? "" : FormatUtil.formatSize(file.getActualOrgFileSizeLong());
	}

	/** A time in the client's date format ("" for none). */
	protected String formatDate(long millis)
	{
		// Zero and negative times give an empty string; the pattern is read from the display
		// settings on every call, so a change there shows at the next repaint.
		return millis <= 0 ? "" : DateTimeUtil.format(new java.util.Date(millis), AppSettings.getDisplaySettings().getDateFormat());
	}

	/** The name shown: the stored display name, else the file name. */
	protected String getDisplayName(FileTreeNode entry)
	{
		RestoreFile file = entry == null ? null : entry.getRestoreFile();
		if (file == null)
		{
			return "";
		}
		String name = file.getDisplayName();
		// A name that is null or only spaces falls back to file.getName().
		return name == null || "".equals(name.trim()) ? file.getName() : name;
	}

	protected String getToolTip(FileTreeNode entry)
	{
		return entry == null ? null : entry.getPath();
	}

	/** An entry that cannot be chosen is drawn disabled. */
	protected boolean isDisabled(FileTreeNode entry)
	{
		return entry == null || !entry.isSelectable();
	}

	/** An entry with no stored file cannot be checked. */
	protected boolean isRestricted(FileTreeNode entry)
	{
		return entry == null || entry.getRestoreFile() == null;
	}

	/** A check box showing a check state: checked when selected (1, 3), not when partial only (2). */
	public static class CheckStateBox extends JIxdariaCheckBox
	{
		public void setCheckState(int checkState)
		{
			setSelected(checkState == 1 || checkState == 3);
		}
	}
}
