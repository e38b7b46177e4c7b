package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.BackupManagerFactory;
import com.ixdaria.alrero.SourcePage;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.AlreRo.uicomponent.explorer.JLotusTreeExplorer;
import com.alrero.backup.LotusBackupSetBase;
import com.ixdaria.obx.core.backup.file.BackupManager;

/**
 * Source page that shows Lotus users in an explorer tree.
 */
public class LotusSourcePanel extends BackupSourcePanel implements SourcePage
{

	/**
	 * Explorer panel.
	 */
	private JLotusTreeExplorer explorerPanel = null;

	/**
	 * Construct the UI component.
	 */
	private void createContainer()
	{
		containerPanel = new javax.swing.JPanel();

		containerPanel.setOpaque(false);
		containerPanel.setLayout(new java.awt.BorderLayout());
	}

	/**
	 * Layout the UI component.
	 */
	private void layoutPanels()
	{
		setContentPanel(containerPanel);
		setHeaderVisible(false);
	}

	/**
	 * Initialize the UI component.
	 */
	private void initialize()
	{
		try
		{
			// Initialize all sub panels.
			createContainer();
			layoutPanels();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Construct a directory tree panel with Lotus users as children.
	 */
	private void loadExplorer() throws Exception
	{
		// Without a backup set the explorer reference is dropped and nothing is loaded.
		if (backupSet == null)
		{
			explorerPanel = null;
			return;
		}
		
		// Built only once. Later loads keep the existing explorer even if backupSet changed, and
		// throw if the factory gives no Lotus manager.
		if (explorerPanel == null)
		{
			BackupManager fileManager = BackupManagerFactory.getBackupManager(backupSet);
			if (!(fileManager instanceof LotusBackupSetBase))
			{
				throw new Exception("Fail to get Lotus manager");
			}
	
			explorerPanel = new JLotusTreeExplorer(frame, (LotusBackupSetBase) fileManager);
			explorerPanel.setBackupSet(backupSet);
			explorerPanel.load();
			containerPanel.add(explorerPanel, java.awt.BorderLayout.CENTER);
		}
	}

	/**
	 * Constructs a <code>LotusSourcePanel</code>.
	 * 
	 * @param frame
	 *        the main frame.
	 */
	public LotusSourcePanel(AppFrame frame)
	{
		super(frame);
		initialize();
	}

	/**
	 * Returns the help page file name of the panel. So it can show the relevant help content when the help button is pressed on a panel.
	 * 
	 * @return The help page file name.
	 */
	@Override
	public String getHelpPage()
	{
		String type = backupSet != null ? backupSet.getType() : null;
		// The type is trimmed first; a null or blank type has no help page.
		if (type == null || "".equals((type = type.trim())))
		{
			return null;
		}
		
		// Only the exact types "Lotus Domino" and "Lotus Notes" map to pages; any other type
		// returns null.
		if ("Lotus Domino".equals(type))
		{
			return "BS_Source_IBMDomino.html";
		}
		else if ("Lotus Notes".equals(type))
		{
			return "BS_Source_IBMNotes.html";
		}
		else
		{
			return null;
		}
	}

	/**
	 * <p>Loads the content of the tab panel.</p>
	 */
	@Override
	protected void loadContent() throws Exception
	{
		loadExplorer();
	}
	
	/**
	 * <p>Sets the enable flags of the backup data explorer.</p>
	 *
	 * @param enable <code>true</code> to enable the backup data explorer; <code>false</code> to disable it.
	 */
	@Override
	protected void setContentEnabled(boolean enable)
	{
		if (explorerPanel != null)
		{
			explorerPanel.setEnabled(enable);
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JPanel containerPanel;
	// End of variables declaration//GEN-END:variables

}
