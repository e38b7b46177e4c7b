/*
 * Collects the folder a backup set writes to and turns it into the set's single local destination.
 * setBackupSet must be called before applySettings. applySettings checks the folder, creating it
 * when missing, then replaces the set's destinations with it and passes the same object to the
 * provider. If the folder is blank or unusable, it shows an error with the text entered and
 * returns false, leaving the set unchanged.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The destination page of the quick start: the folder (a local or mounted drive) the set backs up
 * to. applySettings adds it to the set as its destination and hands it to the provider; a blank
 * or unusable folder keeps the wizard on the page with the reason shown.
 */
public class BackupDestinationPanel extends JPanel {
	private final AppFrame frame;
	private final BackupSetProvider provider;
	private final JTextField folderField = new JTextField(30);
	private BackupSet backupSet;

	public BackupDestinationPanel(AppFrame frame, Color themeColor, BackupSetProvider provider) {
		super(new BorderLayout(5, 5));
		this.frame = frame;
		this.provider = provider;
		JButton browse = new JButton(UiMessages.bundle.getMessage("BROWSE"));
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			// Only folders can be picked, because the chosen path becomes a destination folder.
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				folderField.setText(chooser.getSelectedFile().getPath());
			}
		});
		add(new JLabel(UiMessages.bundle.getMessage("BACKUP_TO_WHERE")), BorderLayout.NORTH);
		add(folderField, BorderLayout.CENTER);
		add(browse, BorderLayout.EAST);
	}

	public void setBackupSet(BackupSet set) {
		backupSet = set;
	}

	public boolean applySettings() {
		String folder = folderField.getText().trim();
		File dir = new File(folder);
		// isDirectory short-circuits, so mkdirs runs only when the folder is missing. A path that
		// exists as a plain file fails both checks and is refused, as is a folder that cannot be
		// written.
		if (folder.isEmpty() || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
			frame.getMessageHandler().showError(0, UiMessages.bundle.getMessage("INVALID_DESTINATION_PATH") + " " + folder);
			return false;
		}
		// The ID is the current time in milliseconds, as text. The name is the folder's last part,
		// e.g. "Backups" for a path ending in that folder.
		LocalDestination dest = new LocalDestination(Long.toString(System.currentTimeMillis()), dir.getName(), new LocalAccessInfo("", dir.getPath()));
		// Clearing first leaves the set with exactly this one destination.
		backupSet.getDestinationSettings().getDestinations().clear();
		backupSet.getDestinationSettings().getDestinations().add(dest);
		provider.setDestination(dest);
		return true;
	}
}
