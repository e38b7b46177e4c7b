/*
 * Builds one row of the backup-type list from an icon label, a title label and a wrapping
 * description paragraph. The option string is kept for the caller and never shown. setName also
 * sets the visible title, and setEnabled passes the state to all three children so they grey out
 * together.
 */
package com.ixdaria.cloudbackogo.ui.backupsets;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * One backup type of the CBK Go backup-type list: its icon on the left, the type name and a
 * description on the right. The option is the backup type it stands for.
 */
public class JBackupTypePanel extends JPanel
{
	private final JIxdariaTextLabel iconLabel;
	private final JIxdariaTextLabel titleLabel;
	private final JIxdariaTextParagraph descriptionText;
	private String option;

	public JBackupTypePanel()
	{
		// The 12-pixel horizontal gap separates the icon column from the text column, and the
		// inner text panel puts a 4-pixel gap between title and description.
		super(new BorderLayout(12, 0));
		setOpaque(false);
		iconLabel = new JIxdariaTextLabel();
		// Top alignment keeps the icon level with the title when a long description makes the row
		// taller than the icon.
		iconLabel.setVerticalAlignment(JIxdariaTextLabel.TOP);
		titleLabel = new JIxdariaTextLabel();
		descriptionText = new JIxdariaTextParagraph();

		JPanel textPanel = new JPanel(new BorderLayout(0, 4));
		textPanel.setOpaque(false);
		textPanel.add(titleLabel, BorderLayout.NORTH);
		textPanel.add(descriptionText, BorderLayout.CENTER);

		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(iconLabel, BorderLayout.WEST);
		add(textPanel, BorderLayout.CENTER);
	}

	public void setIcon(Icon icon)
	{
		iconLabel.setIcon(icon);
	}

	public void setOption(String option)
	{
		this.option = option;
	}

	public String getOption()
	{
		return option;
	}

	/** Shows the type name. */
	@Override
	public void setName(String name)
	{
		super.setName(name);
		titleLabel.setText(name);
	}

	public void setTitleFont(Font font)
	{
		titleLabel.setFont(font);
	}

	public void setDescription(String description)
	{
		// A null description shows as an empty paragraph.
		descriptionText.setText(description == null ? "" : description);
	}

	public void setDescriptionFont(Font font)
	{
		descriptionText.setFont(font);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		iconLabel.setEnabled(enabled);
		titleLabel.setEnabled(enabled);
		descriptionText.setEnabled(enabled);
	}
}
