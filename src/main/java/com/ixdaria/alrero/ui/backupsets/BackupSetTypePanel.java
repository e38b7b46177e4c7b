/*
 * Lets the user pick the type of a new backup set with two radio buttons. initialize must run
 * before the panel is shown. For a managed configuration, it hides each button whose type the
 * policy does not enable; otherwise both stay visible. The type travels as a string: the exchange
 * constant, or "FILE" for anything else.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obx.cxp.cpf.IConstant;
import com.ixdaria.obx.cxp.cpf.policy.backupSetSettings.BackupSetTypeSettings;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The first page of the quick start: the type of the new set, files ("FILE") or Office 365
 * Exchange Online. A managed account offers only the types its policy enables.
 */
public class BackupSetTypePanel extends JPanel {
	public static final String OFFICE365_EXCHANGE_ONLINE = "Office 365 Exchange Online";

	private final JRadioButton fileButton = new JRadioButton();
	private final JRadioButton exchangeButton = new JRadioButton();

	public void initialize() {
		setLayout(new GridLayout(0, 1, 0, 10));
		fileButton.setText(UiMessages.bundle.getMessage("FILE_BACKUP_SET"));
		exchangeButton.setText(UiMessages.bundle.getMessage("OFFICE365_EXCHANGE_ONLINE"));
		ButtonGroup group = new ButtonGroup();
		group.add(fileButton);
		group.add(exchangeButton);
		// Settings stay null when there is no current config or it is not managed, which leaves
		// both buttons visible.
		BackupSetTypeSettings settings = AppContextHolder.getCurrentConfig() != null && AppContextHolder.getCurrentConfig().isManaged()
			? PrivilegeUtil.getBackupSetTypeSettings(AppContextHolder.getCurrentConfig()) : null;
		fileButton.setVisible(settings == null || settings.isBackupSetTypeEnabled(IConstant.Module.FILE));
		exchangeButton.setVisible(settings == null || settings.isBackupSetTypeEnabled(IConstant.Module.OFFICE365_EXCHANGE_ONLINE));
		add(fileButton);
		add(exchangeButton);
	}

	public void setSelectedType(String type) {
		exchangeButton.setSelected(OFFICE365_EXCHANGE_ONLINE.equals(type));
		// Any other value, null included, selects the file button.
		fileButton.setSelected(!OFFICE365_EXCHANGE_ONLINE.equals(type));
	}

	public String getSelectedType() {
		// With neither button selected, this still returns "FILE".
		return exchangeButton.isSelected() ? OFFICE365_EXCHANGE_ONLINE : "FILE";
	}
}
