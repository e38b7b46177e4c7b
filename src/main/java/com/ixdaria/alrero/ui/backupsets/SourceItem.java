/*
 * Wraps a single JCheckBox in a transparent panel, so the item shows whatever lies behind it. The
 * factory methods differ only in the message key of the label. The checked state lives in the box
 * itself.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.UiMessages;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * One backup source offered to the user (desktop, documents, pictures, music, e-mail, videos):
 * a check box with its name.
 */
public class SourceItem extends JPanel {
	/**
	 * Protected so subclasses such as SourceGroup can reach the box; its text is the item's label.
	 */
	protected final JCheckBox checkBox;

	public SourceItem(String text) {
		super(new BorderLayout());
		setOpaque(false);
		checkBox = new JCheckBox(text);
		// Transparent like the panel, so the panel's background shows around the label.
		checkBox.setOpaque(false);
		add(checkBox, BorderLayout.CENTER);
	}

	public static SourceItem createDesktopItem() {
		return new SourceItem(UiMessages.bundle.getMessage("DESKTOP"));
	}

	public static SourceItem createDocumentsItem() {
		return new SourceItem(UiMessages.bundle.getMessage("DOCUMENTS"));
	}

	public static SourceItem createPicturesItem() {
		return new SourceItem(UiMessages.bundle.getMessage("PICTURES"));
	}

	public static SourceItem createMusicItem() {
		return new SourceItem(UiMessages.bundle.getMessage("MUSIC"));
	}

	public static SourceItem createEmailItem() {
		return new SourceItem(UiMessages.bundle.getMessage("EMAIL"));
	}

	public static SourceItem createVideosItem() {
		return new SourceItem(UiMessages.bundle.getMessage("VIDEOS"));
	}

	public String getText() {
		return checkBox.getText();
	}

	public void setChecked(boolean checked) {
		checkBox.setSelected(checked);
	}

	public boolean isChecked() {
		return checkBox.isSelected();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The box is switched too, because disabling the panel alone would leave the check box
		// clickable.
		checkBox.setEnabled(enabled);
	}
}
